/*
 * Inflates the safe browser screen's layout and binds its hint text, go button, URL field and
 * WebView, together with the LinearLayout root, into final fields. Each inflate overload passes
 * the new view to bind, which checks the four required views in order and calls the private
 * constructor only when all exist. A missing view causes an exception naming it, so a returned
 * binding never holds null fields.
 */
package com.beldeza.lab.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldeza.lab.R;
import com.google.android.material.button.MaterialButton;

/**
 * A view binding class for the layout files.
 *
 * <p>For the file res/layout/activity_safe_browser.xml.
 */
public final class ActivitySafeBrowserBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final TextView blockedHint;

  public final MaterialButton go;

  public final EditText urlInput;

  public final WebView web;

  private ActivitySafeBrowserBinding(LinearLayout rootView, TextView blockedHint,
      MaterialButton go, EditText urlInput, WebView web) {
    this.rootView = rootView;
    this.blockedHint = blockedHint;
    this.go = go;
    this.urlInput = urlInput;
    this.web = web;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ActivitySafeBrowserBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * false is always passed to the inflater, so parent only provides layout parameters; attaching
   * happens afterwards through addView and needs parent to be non-null.
   */
  public static ActivitySafeBrowserBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                   boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_safe_browser, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @SuppressWarnings("ReassignedVariable")
  public static ActivitySafeBrowserBinding bind(View rootView) {
    int id;
    // id is updated before every lookup so that a break leaves the first missing view's id.
    // Example: if blockedHint and go are found but urlInput is not, id is R.id.urlInput and web is
    // never searched.
    missingId: {
      id = R.id.blockedHint;
      TextView blockedHint = ViewBindings.findChildViewById(rootView, id);
      if (blockedHint == null) {
        break missingId;
      }

      id = R.id.go;
      MaterialButton go = ViewBindings.findChildViewById(rootView, id);
      if (go == null) {
        break missingId;
      }

      id = R.id.urlInput;
      EditText urlInput = ViewBindings.findChildViewById(rootView, id);
      if (urlInput == null) {
        break missingId;
      }

      id = R.id.web;
      WebView web = ViewBindings.findChildViewById(rootView, id);
      if (web == null) {
        break missingId;
      }

      // Reached only with all four views found; the cast requires a LinearLayout root or throws
      // ClassCastException.
      return new ActivitySafeBrowserBinding((LinearLayout) rootView, blockedHint, go, urlInput,
          web);
    }
    // Converts the remaining id into its resource name of the form package:id/entry for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
