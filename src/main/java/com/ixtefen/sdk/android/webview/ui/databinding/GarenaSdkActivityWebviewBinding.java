/*
 * Binds the WebView screen's layout to typed fields: the root is a RelativeLayout and its one
 * required child is an InternalWebView. Both inflate overloads build the view tree and pass it to
 * bind. bind looks up the web_view child by id, then either wraps root and child in a new binding
 * or throws with the missing id's resource name.
 */
package com.ixtefen.sdk.android.webview.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixtefen.sdk.android.webview.InternalWebView;
import com.ixtefen.sdk.android.webview.ui.R;

public final class GarenaSdkActivityWebviewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final InternalWebView webView;

  private GarenaSdkActivityWebviewBinding(@NonNull RelativeLayout rootView,
      @NonNull InternalWebView webView) {
    this.rootView = rootView;
    this.webView = webView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GarenaSdkActivityWebviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GarenaSdkActivityWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached and added by hand only when asked, so attachToParent set to
    // true needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.garena_sdk_activity_webview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GarenaSdkActivityWebviewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.web_view;
      InternalWebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The cast takes the layout's root to be a RelativeLayout; any other root type gives a
      // ClassCastException, not the missing-id error below.
      return new GarenaSdkActivityWebviewBinding((RelativeLayout) rootView, webView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
