/*
 * Holds typed references to the spinner and custom web view of a Twitter OAuth fragment layout
 * rooted in a FrameLayout. Inflation produces the layout's view tree and passes it to bind. bind
 * resolves the two children in order and either returns the holder or throws, so callers never
 * receive a binding with a null view.
 */
package com.ixtefen.sdk.android.login.twitter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixtefen.sdk.android.login.twitter.R;
import com.twitter.sdk.android.core.identity.CustomTwitterWebView;

public final class FragmentTwitterOauthBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ProgressBar twSpinner;

  @NonNull
  public final CustomTwitterWebView twWebView;

  private FragmentTwitterOauthBinding(@NonNull FrameLayout rootView,
      @NonNull ProgressBar twSpinner, @NonNull CustomTwitterWebView twWebView) {
    this.rootView = rootView;
    this.twSpinner = twSpinner;
    this.twWebView = twWebView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTwitterOauthBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTwitterOauthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is always created unattached; a caller asking for attachment gets it through
    // addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_twitter_oauth, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTwitterOauthBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.tw_spinner;
      ProgressBar twSpinner = ViewBindings.findChildViewById(rootView, id);
      if (twSpinner == null) {
        break missingId;
      }

      // Reached only after the spinner was found, so a missing web view is reported under its own
      // ID.
      id = R.id.tw_web_view;
      CustomTwitterWebView twWebView = ViewBindings.findChildViewById(rootView, id);
      if (twWebView == null) {
        break missingId;
      }

      // The root is cast to FrameLayout, so binding a view of another type fails with a
      // ClassCastException.
      return new FragmentTwitterOauthBinding((FrameLayout) rootView, twSpinner, twWebView);
    }
    // getResourceName turns the numeric ID into its resource name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
