/*
 * Binds the views of a web-auth login screen whose root is a FrameLayout holding back and close
 * text views and a WebViewCore. Both inflate paths build the view tree from the layout resource
 * and hand it to bind. bind looks up each required child by ID and wraps them in one holder with
 * final fields. The first absent child stops binding with an exception naming its ID.
 */
package com.ixtefen.sdk.android.login.garena.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixtefen.sdk.android.login.garena.R;
import com.ixtefen.sdk.android.webview.WebViewCore;

public final class ActivityLoginWebAuthBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView tvBack;

  @NonNull
  public final TextView tvClose;

  @NonNull
  public final WebViewCore webview;

  private ActivityLoginWebAuthBinding(@NonNull FrameLayout rootView, @NonNull TextView tvBack,
      @NonNull TextView tvClose, @NonNull WebViewCore webview) {
    this.rootView = rootView;
    this.tvBack = tvBack;
    this.tvClose = tvClose;
    this.webview = webview;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginWebAuthBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginWebAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent lets it supply layout parameters, while false stops the inflater from
    // attaching, so attachment is decided just below.
    View root = inflater.inflate(R.layout.activity_login_web_auth, parent, false);
    // When attachToParent is true the parent must be non-null, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginWebAuthBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup writes its ID into id before searching, so a break leaves id holding the first
    // missing view, for example tv_close when tv_back was found but tv_close was not.
    missingId: {
      id = R.id.tv_back;
      TextView tvBack = ViewBindings.findChildViewById(rootView, id);
      if (tvBack == null) {
        break missingId;
      }

      id = R.id.tv_close;
      TextView tvClose = ViewBindings.findChildViewById(rootView, id);
      if (tvClose == null) {
        break missingId;
      }

      id = R.id.webview;
      WebViewCore webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      return new ActivityLoginWebAuthBinding((FrameLayout) rootView, tvBack, tvClose, webview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
