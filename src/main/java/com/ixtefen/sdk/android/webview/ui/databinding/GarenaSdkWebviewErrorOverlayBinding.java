/*
 * Binds the WebView error overlay to typed fields: a FrameLayout root holding close and retry
 * buttons and a LinearLayout with id root_bg. Both inflate overloads end in bind. bind looks the
 * three children up in the order close, retry, root_bg and throws at the first absent one, giving
 * its resource name.
 */
package com.ixtefen.sdk.android.webview.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixtefen.sdk.android.webview.ui.R;

public final class GarenaSdkWebviewErrorOverlayBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnClose;

  @NonNull
  public final Button btnRetry;

  @NonNull
  public final LinearLayout rootBg;

  private GarenaSdkWebviewErrorOverlayBinding(@NonNull FrameLayout rootView,
      @NonNull Button btnClose, @NonNull Button btnRetry, @NonNull LinearLayout rootBg) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnRetry = btnRetry;
    this.rootBg = rootBg;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GarenaSdkWebviewErrorOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    // The one-argument form passes a null parent with attachToParent false, so it never reaches
    // addView and returns a detached overlay.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GarenaSdkWebviewErrorOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated without attaching and is added afterwards only on request, so the
    // parent's layout params apply either way.
    View root = inflater.inflate(R.layout.garena_sdk_webview_error_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GarenaSdkWebviewErrorOverlayBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before every lookup, so the exception after the block names exactly the view
    // that was missing, e.g. root_bg when both buttons exist.
    missingId: {
      id = R.id.btn_close;
      Button btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btn_retry;
      Button btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.root_bg;
      LinearLayout rootBg = ViewBindings.findChildViewById(rootView, id);
      if (rootBg == null) {
        break missingId;
      }

      // Only the children are looked up by id; the root is cast and taken to be a FrameLayout.
      return new GarenaSdkWebviewErrorOverlayBinding((FrameLayout) rootView, btnClose, btnRetry,
          rootBg);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
