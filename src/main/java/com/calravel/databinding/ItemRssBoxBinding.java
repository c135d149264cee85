/*
 * item_rss_box is a merge layout, so its children have no root of their own. inflate puts them
 * straight into parent, and bind treats parent as the root. bind then looks up seven views by id
 * and throws a NullPointerException when any of them is missing. There is no inflate without a
 * parent, because merged children must go into an existing container.
 */
package com.calravel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.calravel.R;

/** View binding of item_rss_box.xml (a merge layout), in the form view binding generates. */
public final class ItemRssBoxBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView categoryTextView;

  @NonNull
  public final ImageView overlayImageView;

  @NonNull
  public final ImageView playIconImageView;

  @NonNull
  public final ImageView streamIconImageView;

  @NonNull
  public final RelativeLayout thumbnailContainer;

  @NonNull
  public final ImageView thumbImageView;

  @NonNull
  public final TextView title;

  private ItemRssBoxBinding(@NonNull View rootView, @NonNull TextView categoryTextView,
      @NonNull ImageView overlayImageView, @NonNull ImageView playIconImageView,
      @NonNull ImageView streamIconImageView, @NonNull RelativeLayout thumbnailContainer,
      @NonNull ImageView thumbImageView, @NonNull TextView title) {
    this.rootView = rootView;
    this.categoryTextView = categoryTextView;
    this.overlayImageView = overlayImageView;
    this.playIconImageView = playIconImageView;
    this.streamIconImageView = streamIconImageView;
    this.thumbnailContainer = thumbnailContainer;
    this.thumbImageView = thumbImageView;
    this.title = title;
  }

  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRssBoxBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
    // parent is checked by hand despite its annotation, since a merge layout cannot be inflated
    // without a container to receive its children.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the children and returns parent itself, so its result is
    // dropped and parent is bound instead.
    inflater.inflate(R.layout.item_rss_box, parent);
    return bind(parent);
  }

  @NonNull
  public static ItemRssBoxBinding bind(@NonNull View rootView) {
    // Each lookup also stores its id in id, which the error message in the single check below
    // reads.
    int id = R.id.categoryTextView;
    TextView categoryTextView = rootView.findViewById(id);
    ImageView overlayImageView = rootView.findViewById(id = R.id.overlayImageView);
    ImageView playIconImageView = rootView.findViewById(id = R.id.playIconImageView);
    ImageView streamIconImageView = rootView.findViewById(id = R.id.streamIconImageView);
    RelativeLayout thumbnailContainer = rootView.findViewById(id = R.id.thumbnailContainer);
    ImageView thumbImageView = rootView.findViewById(id = R.id.thumbImageView);
    TextView title = rootView.findViewById(id = R.id.title);
    if (categoryTextView == null || overlayImageView == null || playIconImageView == null
        || streamIconImageView == null || thumbnailContainer == null || thumbImageView == null
        || title == null) {
      throw new NullPointerException("Missing required view with ID: "
          .concat(rootView.getResources().getResourceName(id)));
    }
    // rootView here is the container the item was merged into, so getRoot returns that container,
    // which may hold other views as well.
    return new ItemRssBoxBinding(rootView, categoryTextView, overlayImageView, playIconImageView,
        streamIconImageView, thumbnailContainer, thumbImageView, title);
  }
}
