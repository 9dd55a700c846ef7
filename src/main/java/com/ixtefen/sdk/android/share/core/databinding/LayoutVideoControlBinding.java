/*
 * Gives typed access to the play button, the two time labels and the seek bar of the video control
 * layout. inflate adds the layout's views into a given parent and then calls bind on that parent.
 * bind finds each of the four views by id and builds the binding, or throws naming the first id it
 * cannot find.
 */
package com.ixtefen.sdk.android.share.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixtefen.sdk.android.share.core.R;

/**
 * The layout's root is a merge tag, so its views go straight into the parent, which is the root.
 */
public final class LayoutVideoControlBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageButton playButton;

  @NonNull
  public final TextView currentTime;

  @NonNull
  public final SeekBar progress;

  @NonNull
  public final TextView totalTime;

  private LayoutVideoControlBinding(@NonNull View rootView, @NonNull ImageButton playButton,
      @NonNull TextView currentTime, @NonNull SeekBar progress, @NonNull TextView totalTime) {
    this.rootView = rootView;
    this.playButton = playButton;
    this.currentTime = currentTime;
    this.progress = progress;
    this.totalTime = totalTime;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutVideoControlBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A merge layout has no root of its own and can't be inflated without a parent, so a null one
    // is rejected here with the parameter name.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches to parent because parent is non-null, so the views now sit
    // directly in parent and bind finds them there.
    inflater.inflate(R.layout.layout_video_control, parent);
    return bind(parent);
  }

  @NonNull
  public static LayoutVideoControlBinding bind(@NonNull View rootView) {
    // Leaving the block means a required view was not found.
    int id;
    missingId: {
      id = R.id.play_button;
      ImageButton playButton = ViewBindings.findChildViewById(rootView, id);
      if (playButton == null) {
        break missingId;
      }
      id = R.id.current_time;
      TextView currentTime = ViewBindings.findChildViewById(rootView, id);
      if (currentTime == null) {
        break missingId;
      }
      id = R.id.progress;
      SeekBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }
      id = R.id.total_time;
      TextView totalTime = ViewBindings.findChildViewById(rootView, id);
      if (totalTime == null) {
        break missingId;
      }

      // rootView is kept as a plain View with no cast, since any parent can host the merged views.
      return new LayoutVideoControlBinding(rootView, playButton, currentTime, progress, totalTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
