/*
 * Inflates the enrollment screen's layout, finds its twelve required child views (buttons, code
 * entry widgets and text lines) and holds them with the ScrollView root in final fields. Control
 * runs from either inflate overload into bind, which checks every view in a fixed order and calls
 * the private constructor only when all are present. If any is absent, bind throws and names the
 * first one it failed to find, so callers never get a binding with null fields.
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
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * A view binding class for the layout files.
 *
 * <p>For the file res/layout/activity_enroll.xml.
 */
public final class ActivityEnrollBinding implements ViewBinding {
  /**
   * Kept private and typed as ScrollView; callers reach it through getRoot.
   */
  private final ScrollView rootView;

  public final MaterialButton call112;

  public final MaterialButton callParent;

  public final TextInputEditText codeInput;

  public final TextView codeLabel;

  public final TextInputLayout codeLayout;

  public final MaterialButton enrollBtn;

  public final TextView enrollSub;

  public final TextView enrollTitle;

  public final TextView hint;

  public final TextView ownerStatus;

  public final TextView parentHint;

  public final TextView status;

  private ActivityEnrollBinding(ScrollView rootView, MaterialButton call112,
      MaterialButton callParent, TextInputEditText codeInput, TextView codeLabel,
      TextInputLayout codeLayout, MaterialButton enrollBtn, TextView enrollSub,
      TextView enrollTitle, TextView hint, TextView ownerStatus, TextView parentHint,
      TextView status) {
    this.rootView = rootView;
    this.call112 = call112;
    this.callParent = callParent;
    this.codeInput = codeInput;
    this.codeLabel = codeLabel;
    this.codeLayout = codeLayout;
    this.enrollBtn = enrollBtn;
    this.enrollSub = enrollSub;
    this.enrollTitle = enrollTitle;
    this.hint = hint;
    this.ownerStatus = ownerStatus;
    this.parentHint = parentHint;
    this.status = status;
  }

  /**
   * Narrows the View that ViewBinding declares to ScrollView, so callers can use the root without
   * a cast.
   */
  @Override
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and false, so the inflated root gets no layout parameters from a
   * parent and stays detached.
   */
  public static ActivityEnrollBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation itself never attaches; the root is added with addView only after inflating, so
   * attachToParent true requires a non-null parent.
   */
  public static ActivityEnrollBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                              boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_enroll, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @SuppressWarnings("ReassignedVariable")
  public static ActivityEnrollBinding bind(View rootView) {
    int id;
    // Each step stores the id before its lookup, so a break leaves id holding the first missing
    // view's id. Example: if call112, callParent and codeInput are found but codeLabel is not, id
    // equals R.id.codeLabel when the block is left and the later lookups never run.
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

      id = R.id.codeInput;
      TextInputEditText codeInput = ViewBindings.findChildViewById(rootView, id);
      if (codeInput == null) {
        break missingId;
      }

      id = R.id.codeLabel;
      TextView codeLabel = ViewBindings.findChildViewById(rootView, id);
      if (codeLabel == null) {
        break missingId;
      }

      id = R.id.codeLayout;
      TextInputLayout codeLayout = ViewBindings.findChildViewById(rootView, id);
      if (codeLayout == null) {
        break missingId;
      }

      id = R.id.enrollBtn;
      MaterialButton enrollBtn = ViewBindings.findChildViewById(rootView, id);
      if (enrollBtn == null) {
        break missingId;
      }

      id = R.id.enrollSub;
      TextView enrollSub = ViewBindings.findChildViewById(rootView, id);
      if (enrollSub == null) {
        break missingId;
      }

      id = R.id.enrollTitle;
      TextView enrollTitle = ViewBindings.findChildViewById(rootView, id);
      if (enrollTitle == null) {
        break missingId;
      }

      id = R.id.hint;
      TextView hint = ViewBindings.findChildViewById(rootView, id);
      if (hint == null) {
        break missingId;
      }

      id = R.id.ownerStatus;
      TextView ownerStatus = ViewBindings.findChildViewById(rootView, id);
      if (ownerStatus == null) {
        break missingId;
      }

      id = R.id.parentHint;
      TextView parentHint = ViewBindings.findChildViewById(rootView, id);
      if (parentHint == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      // Reached only when all twelve lookups returned non-null; the root must be a ScrollView or
      // the cast throws ClassCastException.
      return new ActivityEnrollBinding((ScrollView) rootView, call112, callParent, codeInput,
          codeLabel, codeLayout, enrollBtn, enrollSub, enrollTitle, hint, ownerStatus, parentHint,
          status);
    }
    // getResourceName turns the numeric id into its full name of the form package:type/entry, so
    // the message reads like Missing required view with ID: com.beldeza.lab:id/codeLabel.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
