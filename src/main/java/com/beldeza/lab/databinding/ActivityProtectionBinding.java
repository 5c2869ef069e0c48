/*
 * Inflates the protection screen's layout and binds its two text views and its DNS toggle button,
 * together with the ScrollView root, into final fields. inflate always hands the new view to bind,
 * which verifies each required view before calling the private constructor and throws, naming the
 * view, when one is missing.
 */
package com.beldeza.lab.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldeza.lab.R;
import com.google.android.material.button.MaterialButton;

/**
 * A view binding class for the layout files.
 *
 * <p>For the file res/layout/activity_protection.xml.
 */
public final class ActivityProtectionBinding implements ViewBinding {
  private final ScrollView rootView;

  public final TextView blockList;

  public final TextView status;

  public final MaterialButton toggleDns;

  private ActivityProtectionBinding(ScrollView rootView, TextView blockList, TextView status,
      MaterialButton toggleDns) {
    this.rootView = rootView;
    this.blockList = blockList;
    this.status = status;
    this.toggleDns = toggleDns;
  }

  @Override
  public ScrollView getRoot() {
    return rootView;
  }

  public static ActivityProtectionBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation is done without attaching; when attachToParent is true the root is added with
   * addView afterwards, so parent must then be non-null.
   */
  public static ActivityProtectionBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                  boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_protection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @SuppressWarnings("ReassignedVariable")
  public static ActivityProtectionBinding bind(View rootView) {
    int id;
    // Views are checked in the order blockList, status, toggleDns, and id is set before each check
    // so that a break leaves the absent view's id in place for the message.
    missingId: {
      id = R.id.blockList;
      TextView blockList = ViewBindings.findChildViewById(rootView, id);
      if (blockList == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.toggleDns;
      MaterialButton toggleDns = ViewBindings.findChildViewById(rootView, id);
      if (toggleDns == null) {
        break missingId;
      }

      // All three views are non-null here; the cast requires a ScrollView root or throws
      // ClassCastException.
      return new ActivityProtectionBinding((ScrollView) rootView, blockList, status, toggleDns);
    }
    // Maps the id left by the break to its resource name, for example com.beldeza.lab:id/status
    // when the status view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
