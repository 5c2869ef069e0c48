/*
 * Inflates the main screen's layout, finds its ten required views (four text lines, a title pair
 * and five buttons) and keeps them, with the ConstraintLayout root, in final fields. Both inflate
 * overloads funnel into bind, which checks the views one after another and builds the object only
 * when none is missing. A missing view stops the search and produces an exception naming it, so a
 * returned binding has every field set.
 */
package com.beldeza.lab.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldeza.lab.R;
import com.google.android.material.button.MaterialButton;

/**
 * A view binding class for the layout files.
 *
 * <p>For the file res/layout/activity_main.xml.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Private; exposed as ConstraintLayout through getRoot.
   */
  private final ConstraintLayout rootView;

  public final TextView deviceLine;

  public final MaterialButton enrollOrSync;

  public final TextView heroSub;

  public final TextView heroTitle;

  public final MaterialButton openCapabilities;

  public final MaterialButton openProtection;

  public final MaterialButton openSafeBrowser;

  public final TextView syncLine;

  public final TextView trackLine;

  public final MaterialButton unenrollBtn;

  private ActivityMainBinding(ConstraintLayout rootView, TextView deviceLine,
      MaterialButton enrollOrSync, TextView heroSub, TextView heroTitle,
      MaterialButton openCapabilities, MaterialButton openProtection,
      MaterialButton openSafeBrowser, TextView syncLine, TextView trackLine,
      MaterialButton unenrollBtn) {
    this.rootView = rootView;
    this.deviceLine = deviceLine;
    this.enrollOrSync = enrollOrSync;
    this.heroSub = heroSub;
    this.heroTitle = heroTitle;
    this.openCapabilities = openCapabilities;
    this.openProtection = openProtection;
    this.openSafeBrowser = openSafeBrowser;
    this.syncLine = syncLine;
    this.trackLine = trackLine;
    this.unenrollBtn = unenrollBtn;
  }

  /**
   * Returns the ConstraintLayout root rather than a plain View, so callers need no cast.
   */
  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Uses a null parent and no attachment, so the root is created without parent layout parameters.
   */
  public static ActivityMainBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is passed false every time, so parent serves only for layout parameters;
   * attachment, when requested, is a separate addView call that needs parent to be non-null.
   */
  public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                            boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @SuppressWarnings("ReassignedVariable")
  public static ActivityMainBinding bind(View rootView) {
    int id;
    // Lookups run in the order deviceLine, enrollOrSync, heroSub, heroTitle, openCapabilities,
    // openProtection, openSafeBrowser, syncLine, trackLine, unenrollBtn. The first null breaks out
    // with id still set to that view's id; for example, if only syncLine is absent, id is
    // R.id.syncLine and trackLine and unenrollBtn are never searched.
    missingId: {
      id = R.id.deviceLine;
      TextView deviceLine = ViewBindings.findChildViewById(rootView, id);
      if (deviceLine == null) {
        break missingId;
      }

      id = R.id.enrollOrSync;
      MaterialButton enrollOrSync = ViewBindings.findChildViewById(rootView, id);
      if (enrollOrSync == null) {
        break missingId;
      }

      id = R.id.heroSub;
      TextView heroSub = ViewBindings.findChildViewById(rootView, id);
      if (heroSub == null) {
        break missingId;
      }

      id = R.id.heroTitle;
      TextView heroTitle = ViewBindings.findChildViewById(rootView, id);
      if (heroTitle == null) {
        break missingId;
      }

      id = R.id.openCapabilities;
      MaterialButton openCapabilities = ViewBindings.findChildViewById(rootView, id);
      if (openCapabilities == null) {
        break missingId;
      }

      id = R.id.openProtection;
      MaterialButton openProtection = ViewBindings.findChildViewById(rootView, id);
      if (openProtection == null) {
        break missingId;
      }

      id = R.id.openSafeBrowser;
      MaterialButton openSafeBrowser = ViewBindings.findChildViewById(rootView, id);
      if (openSafeBrowser == null) {
        break missingId;
      }

      id = R.id.syncLine;
      TextView syncLine = ViewBindings.findChildViewById(rootView, id);
      if (syncLine == null) {
        break missingId;
      }

      id = R.id.trackLine;
      TextView trackLine = ViewBindings.findChildViewById(rootView, id);
      if (trackLine == null) {
        break missingId;
      }

      id = R.id.unenrollBtn;
      MaterialButton unenrollBtn = ViewBindings.findChildViewById(rootView, id);
      if (unenrollBtn == null) {
        break missingId;
      }

      // Only reached when all ten views were found; the root must be a ConstraintLayout for the
      // cast to succeed.
      return new ActivityMainBinding((ConstraintLayout) rootView, deviceLine, enrollOrSync, heroSub,
          heroTitle, openCapabilities, openProtection, openSafeBrowser, syncLine, trackLine,
          unenrollBtn);
    }
    // Turns the id left by the break into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
