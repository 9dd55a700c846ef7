/*
 * Binds the apple login layout to typed fields: inflate() builds the view tree, and bind() finds
 * the web view child by id and pairs it with the root frame.
 */
package com.ixtefen.sdk.android.login.apple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixtefen.sdk.android.login.apple.R;
import com.ixtefen.sdk.android.webview.WebViewCore;

public final class ActivityAppleLoginBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final WebViewCore webview;

  private ActivityAppleLoginBinding(@NonNull FrameLayout rootView, @NonNull WebViewCore webview) {
    this.rootView = rootView;
    this.webview = webview;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAppleLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAppleLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the returned view is the layout's own root, which bind() needs;
    // attaching is done below.
    View root = inflater.inflate(R.layout.activity_apple_login, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAppleLoginBinding bind(@NonNull View rootView) {
    // Leaving the block means a required view was not found.
    int id;
    missingId: {
      id = R.id.webview;
      WebViewCore webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        // Jumps past the return to the exception below.
        break missingId;
      }

      // The root view is cast to FrameLayout, so bind() must get the layout's root, not another
      // view.
      return new ActivityAppleLoginBinding((FrameLayout) rootView, webview);
    }
    // Resolves the id to its full resource name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
