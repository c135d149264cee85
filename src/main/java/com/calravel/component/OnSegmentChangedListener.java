package com.calravel.component;

import com.calravel.rbm.data.Segment;

/**
 * Hears the on demand segment that playback moved to.
 */
public interface OnSegmentChangedListener {
    /**
     * Called each time playback moves to another on-demand segment.
     */
    void onSegmentChanged(Segment segment);
}
