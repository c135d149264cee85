/*
 * Holds typed references to the eight child views of the video player screen and to its
 * LinearLayout root. inflate creates the tree without attaching it, adds it to parent when asked,
 * and then passes it to bind. bind resolves every child by id and throws a NullPointerException
 * naming the first id it cannot find, so every field is non-null once the constructor runs.
 */
package com.calravel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.calravel.R;
import com.calravel.pma.feature.player.view.VideoPlayerView;

/** View binding of activity_video_player.xml, in the form view binding generates. */
public final class ActivityVideoPlayerBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView covePassportIcon;

  @NonNull
  public final TextView videoCollection;

  @NonNull
  public final TextView videoDescription;

  @NonNull
  public final ScrollView videoDetails;

  @NonNull
  public final VideoPlayerView videoPlayerView;

  @NonNull
  public final TextView videoSubtitle;

  @NonNull
  public final TextView videoTitle;

  @NonNull
  public final ConstraintLayout videoViewHolder;

  private ActivityVideoPlayerBinding(@NonNull LinearLayout rootView, @NonNull ImageView covePassportIcon,
      @NonNull TextView videoCollection, @NonNull TextView videoDescription, @NonNull ScrollView videoDetails,
      @NonNull VideoPlayerView videoPlayerView, @NonNull TextView videoSubtitle, @NonNull TextView videoTitle,
      @NonNull ConstraintLayout videoViewHolder) {
    this.rootView = rootView;
    this.covePassportIcon = covePassportIcon;
    this.videoCollection = videoCollection;
    this.videoDescription = videoDescription;
    this.videoDetails = videoDetails;
    this.videoPlayerView = videoPlayerView;
    this.videoSubtitle = videoSubtitle;
    this.videoTitle = videoTitle;
    this.videoViewHolder = videoViewHolder;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVideoPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVideoPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach set to false, the inflater returns the layout's own root rather than parent;
    // parent only supplies the layout parameters.
    View root = inflater.inflate(R.layout.activity_video_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVideoPlayerBinding bind(@NonNull View rootView) {
    // This order fixes the slot each view takes in views, and the casts below read views[0] to
    // views[7] in the same order. For example, R.id.video_player_view sits at index 4 and is cast
    // to VideoPlayerView, so adding or moving an id means changing both places together.
    int[] ids = {R.id.cove_passport_icon, R.id.video_collection, R.id.video_description, R.id.video_details,
        R.id.video_player_view, R.id.video_subtitle, R.id.video_title, R.id.video_view_holder};
    View[] views = new View[ids.length];
    for (int i = 0; i < ids.length; i++) {
      views[i] = rootView.findViewById(ids[i]);
      if (views[i] == null) {
        throw new NullPointerException("Missing required view with ID: "
            .concat(rootView.getResources().getResourceName(ids[i])));
      }
    }
    // The casts run only after all eight lookups succeed; a view of another class under one of
    // these ids throws a ClassCastException here instead.
    return new ActivityVideoPlayerBinding((LinearLayout) rootView, (ImageView) views[0], (TextView) views[1],
        (TextView) views[2], (ScrollView) views[3], (VideoPlayerView) views[4], (TextView) views[5],
        (TextView) views[6], (ConstraintLayout) views[7]);
  }
}
