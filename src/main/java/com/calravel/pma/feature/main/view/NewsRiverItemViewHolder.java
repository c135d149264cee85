/*
 * Fills a news river card from a segment summary: the title, the image, the summary text with
 * image tags removed, an audio icon and a click listener. The card's background and text colours
 * follow the segment's airing state, with a default scheme when the state is null. bind sets the
 * title, image, text, icon and colours on each call.
 */
package com.calravel.pma.feature.main.view;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.calravel.R;
import com.calravel.commons.android.util.Ui;
import com.calravel.pma.feature.main.interactor.AiringState;
import com.calravel.rbm.data.SegmentShortInfo;

import java.util.Optional;

public class NewsRiverItemViewHolder extends RecyclerView.ViewHolder {
    /**
     * Read once per holder from a boolean resource; the audio icon appears only when this is true
     * and the segment has audio.
     */
    private final boolean mShowAudioIcon;

    public NewsRiverItemViewHolder(NewsRiverItemView itemView) {
        super(itemView);
        mShowAudioIcon = itemView.getResources().getBoolean(R.bool.showAudioIcon);
    }

    public void bind(SegmentShortInfo program,
                     NewsRiverItemAdapter.OnItemClickListener listener,
                     DisplayImageOptions displayImageOptions,
                     boolean hideTotals) {
        NewsRiverItemView view = (NewsRiverItemView) itemView;
        view.setTitle(program.title);
        view.setImage(program.getImageUrl(), displayImageOptions);
        // When hideTotals is set, or there is no summary (an ad with no click URL), the text is
        // cleared. Otherwise the summary is shown without image tags.
        view.setText(hideTotals || program.getSummary() == null ? null :
                Ui.fromHtml(program.getSummary().replaceAll("(?:</img>)|(?:<img.+?>)", "")));
        view.setDisplayAudioIcon(mShowAudioIcon && program.hasAudio);
        // A click handler is attached only when a listener is given, and it reports the segment
        // bound in this call.
        if (listener != null) {
            view.setOnClickListener(__ -> listener.onItemClick(program));
        }
        // A null airing state selects the default colours, so every bind sets some colour scheme
        // on the card.
        Optional.ofNullable(AiringState.airingState(program)).ifPresentOrElse(this::setColorsFor,
                this::setDefaultColors);
    }

    private void setColorsFor(@NonNull AiringState airingState) {
        // Each handled state maps to its own background, primary text and secondary text colour
        // resources.
        switch (airingState) {
            case EXPIRED:
                setColors(R.color.river_card_expired_background,
                        R.color.river_card_expired_text_primary,
                        R.color.river_card_expired_text_secondary);
                break;
            case ENABLED:
                setColors(R.color.river_card_enabled_background,
                        R.color.river_card_enabled_text_primary,
                        R.color.river_card_enabled_text_secondary);
                break;
            case FUTURE:
                setColors(R.color.river_card_future_background,
                        R.color.river_card_future_text_primary,
                        R.color.river_card_future_text_secondary);
                break;
        }
    }

    private void setDefaultColors() {
        setColors(R.color.river_card_background,
                R.color.river_card_text_primary,
                R.color.river_card_text_secondary);
    }

    /**
     * Takes colour resource IDs, not colour values; the background is applied through
     * setBackgroundResource.
     */
    private void setColors(@ColorRes int backgroundColor,
                           @ColorRes int titleColor,
                           @ColorRes int textColor) {
        NewsRiverItemView view = (NewsRiverItemView) itemView;
        view.setBackgroundResource(backgroundColor);
        view.setTitleColor(titleColor);
        view.setTextColor(textColor);
    }
}
