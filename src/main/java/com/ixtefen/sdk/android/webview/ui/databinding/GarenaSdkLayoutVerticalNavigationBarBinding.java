/*
 * Binds the vertical navigation bar to typed fields: back, browser, close, forward and refresh
 * buttons plus the navigation_bar LinearLayout, all from a merge layout. Because a merge has no
 * root view of its own, inflate adds the children into the caller's parent and binds that parent,
 * which getRoot then returns. bind looks the six ids up one after another and throws at the first
 * one not found, naming it by resource name. Its fields match the horizontal bar's, so code can
 * pick either orientation and use the same members.
 */
package com.ixtefen.sdk.android.webview.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixtefen.sdk.android.webview.ui.R;

public final class GarenaSdkLayoutVerticalNavigationBarBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final Button btnBack;

  @NonNull
  public final Button btnBrowser;

  @NonNull
  public final Button btnClose;

  @NonNull
  public final Button btnForward;

  @NonNull
  public final Button btnRefresh;

  @NonNull
  public final LinearLayout navigationBar;

  private GarenaSdkLayoutVerticalNavigationBarBinding(@NonNull View rootView, @NonNull Button btnBack,
      @NonNull Button btnBrowser, @NonNull Button btnClose, @NonNull Button btnForward,
      @NonNull Button btnRefresh, @NonNull LinearLayout navigationBar) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnBrowser = btnBrowser;
    this.btnClose = btnClose;
    this.btnForward = btnForward;
    this.btnRefresh = btnRefresh;
    this.navigationBar = navigationBar;
  }

  /**
   * The layout is a merge, so its root is the parent it was inflated into.
   */
  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * A merge layout can only be inflated into a parent, and is always attached to it.
   */
  @NonNull
  public static GarenaSdkLayoutVerticalNavigationBarBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // @NonNull is only a marker, so null must still be refused explicitly; the exception message
    // names the argument.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Attaching happens inside this call, as a merge layout requires. Afterwards the six views are
    // children of parent, which is why bind is handed parent and not a returned view.
    inflater.inflate(R.layout.garena_sdk_layout_vertical_navigation_bar, parent);
    return bind(parent);
  }

  @NonNull
  public static GarenaSdkLayoutVerticalNavigationBarBinding bind(@NonNull View rootView) {
    // The labeled block lets each failed lookup leave by break with id still naming that view. A
    // single getResourceName call and throw after the block therefore covers all six lookups.
    int id;
    missingId: {
      id = R.id.btn_back;
      Button btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_browser;
      Button btnBrowser = ViewBindings.findChildViewById(rootView, id);
      if (btnBrowser == null) {
        break missingId;
      }

      id = R.id.btn_close;
      Button btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btn_forward;
      Button btnForward = ViewBindings.findChildViewById(rootView, id);
      if (btnForward == null) {
        break missingId;
      }

      id = R.id.btn_refresh;
      Button btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.navigation_bar;
      LinearLayout navigationBar = ViewBindings.findChildViewById(rootView, id);
      if (navigationBar == null) {
        break missingId;
      }

      return new GarenaSdkLayoutVerticalNavigationBarBinding(rootView, btnBack, btnBrowser, btnClose,
          btnForward, btnRefresh, navigationBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
