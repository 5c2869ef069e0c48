/*
 * Inflates the capability screen's layout and keeps its LinearLayout root and its single
 * RecyclerView in final fields. Both inflate overloads end in bind, which looks the list up and
 * only then calls the private constructor, so an instance never exists with a missing view.
 */
package com.beldeza.lab.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldeza.lab.R;

/**
 * A view binding class for the layout files.
 *
 * <p>For the file res/layout/activity_capability.xml.
 */
public final class ActivityCapabilityBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final RecyclerView list;

  private ActivityCapabilityBinding(LinearLayout rootView, RecyclerView list) {
    this.rootView = rootView;
    this.list = list;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ActivityCapabilityBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is always told not to attach, so parent only supplies layout parameters; when
   * attachToParent is true the root is added afterwards with addView, which needs a non-null
   * parent.
   */
  public static ActivityCapabilityBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                  boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_capability, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @SuppressWarnings("ReassignedVariable")
  public static ActivityCapabilityBinding bind(View rootView) {
    int id;
    // id is assigned before the lookup so that, after a break, it still holds the id of the view
    // that was not found and the exception can name it.
    missingId: {
      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      // The cast holds only if the layout's root is a LinearLayout; otherwise it throws
      // ClassCastException.
      return new ActivityCapabilityBinding((LinearLayout) rootView, list);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
