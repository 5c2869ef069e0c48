/*
 * View binding for the soft-lock layout. inflate builds the view tree and passes its root to bind.
 * bind looks up the two call buttons and the status text by id and wraps them together with the
 * root LinearLayout. A lookup that finds nothing breaks out of the labelled block while id still
 * holds the id it was looking for, so the NullPointerException names the first view that is
 * missing.
 */
package com.beldeza.lab.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldeza.lab.R;
import com.google.android.material.button.MaterialButton;

/**
 * A view binding class for the layout files.
 *
 * <p>For the file res/layout/activity_soft_lock.xml.
 */
public final class ActivitySoftLockBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final MaterialButton call112;

  public final MaterialButton callParent;

  public final TextView status;

  private ActivitySoftLockBinding(LinearLayout rootView, MaterialButton call112,
      MaterialButton callParent, TextView status) {
    this.rootView = rootView;
    this.call112 = call112;
    this.callParent = callParent;
    this.status = status;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ActivitySoftLockBinding inflate(LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  public static ActivitySoftLockBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                boolean attachToParent) {
    // The inflate call never attaches to the parent, because with attachment it would return the
    // parent rather than the layout's root; adding the root by hand keeps bind working on the
    // layout's own root.
    View root = inflater.inflate(R.layout.activity_soft_lock, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must not be null.
      parent.addView(root);
    }
    return bind(root);
  }

  @SuppressWarnings("ReassignedVariable")
  public static ActivitySoftLockBinding bind(View rootView) {
    int id;
    // id is set before each lookup, so after a break it is the id of the view that failed.
    missingId: {
      id = R.id.call112;
      MaterialButton call112 = ViewBindings.findChildViewById(rootView, id);
      if (call112 == null) {
        break missingId;
      }

      id = R.id.callParent;
      MaterialButton callParent = ViewBindings.findChildViewById(rootView, id);
      if (callParent == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new ActivitySoftLockBinding((LinearLayout) rootView, call112, callParent, status);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
