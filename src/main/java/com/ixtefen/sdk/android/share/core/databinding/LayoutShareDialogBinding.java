/*
 * Holds typed references to the ten views of the share dialog layout under its LinearLayout root,
 * so callers reach them without repeated lookups. Both inflate overloads inflate the layout and
 * pass the result to bind. bind looks up each view by id under the root and builds the binding
 * only when all of them are present. When any view is missing, bind throws a NullPointerException
 * naming the resource of the first missing one, so a layout edit that drops or renames a view
 * fails at binding time rather than later.
 */
package com.ixtefen.sdk.android.share.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixtefen.sdk.android.share.core.R;
import com.ixtefen.sdk.android.share.widget.VideoLayout;

public final class LayoutShareDialogBinding implements ViewBinding {
  /**
   * Kept private; getRoot exposes it as the ViewBinding root.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView closeButton;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final Button sendButton;

  @NonNull
  public final ImageView avatar;

  @NonNull
  public final TextView displayName;

  @NonNull
  public final TextView userName;

  @NonNull
  public final EditText shareContent;

  @NonNull
  public final ImageView shareImage;

  @NonNull
  public final VideoLayout shareVideoLayout;

  @NonNull
  public final TextView remainingCharCount;

  private LayoutShareDialogBinding(@NonNull LinearLayout rootView, @NonNull ImageView closeButton,
      @NonNull ImageView logo, @NonNull Button sendButton, @NonNull ImageView avatar,
      @NonNull TextView displayName, @NonNull TextView userName, @NonNull EditText shareContent,
      @NonNull ImageView shareImage, @NonNull VideoLayout shareVideoLayout,
      @NonNull TextView remainingCharCount) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.logo = logo;
    this.sendButton = sendButton;
    this.avatar = avatar;
    this.displayName = displayName;
    this.userName = userName;
    this.shareContent = shareContent;
    this.shareImage = shareImage;
    this.shareVideoLayout = shareVideoLayout;
    this.remainingCharCount = remainingCharCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflating with no parent and no attaching, so the root's layout attributes get no
   * parent to apply to.
   */
  @NonNull
  public static LayoutShareDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutShareDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so the parent only supplies layout params; attaching is
    // done by addView below, which is why attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_share_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutShareDialogBinding bind(@NonNull View rootView) {
    // Leaving the block means a required view was not found.
    int id;
    // id is set before every lookup, so after a break it still holds the id of the view that was
    // not found; the order of lookups decides which one is reported when several are missing.
    missingId: {
      id = R.id.close_button;
      ImageView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }
      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }
      id = R.id.send_button;
      Button sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }
      id = R.id.avatar;
      ImageView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }
      id = R.id.display_name;
      TextView displayName = ViewBindings.findChildViewById(rootView, id);
      if (displayName == null) {
        break missingId;
      }
      id = R.id.user_name;
      TextView userName = ViewBindings.findChildViewById(rootView, id);
      if (userName == null) {
        break missingId;
      }
      id = R.id.share_content;
      EditText shareContent = ViewBindings.findChildViewById(rootView, id);
      if (shareContent == null) {
        break missingId;
      }
      id = R.id.share_image;
      ImageView shareImage = ViewBindings.findChildViewById(rootView, id);
      if (shareImage == null) {
        break missingId;
      }
      id = R.id.share_video_layout;
      VideoLayout shareVideoLayout = ViewBindings.findChildViewById(rootView, id);
      if (shareVideoLayout == null) {
        break missingId;
      }
      id = R.id.remaining_char_count;
      TextView remainingCharCount = ViewBindings.findChildViewById(rootView, id);
      if (remainingCharCount == null) {
        break missingId;
      }

      // The cast needs the inflated root to be a LinearLayout; all ten views were found, so every
      // field is non-null as its annotation says.
      return new LayoutShareDialogBinding((LinearLayout) rootView, closeButton, logo, sendButton,
          avatar, displayName, userName, shareContent, shareImage, shareVideoLayout,
          remainingCharCount);
    }
    // Turns the numeric id into its full resource name for the message, in the package:type/entry
    // form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
