package com.calravel.rbm.data.extra;

import com.calravel.pma.feature.main.enitity.SegmentFeed;
import com.calravel.rbm.data.Underwriting;
import com.calravel.rbm.data.VisualAd;

import java.io.Serializable;

/**
 * Data the app attaches to the station API's objects after reading them; each object makes its own
 * extras on first use.
 */
public final class ExtrasService {

    private ExtrasService() {
    }

    /**
     * The feed is transient, so it is lost when the extras are serialized and has to be loaded
     * again.
     */
    public static class StationLayoutExtras implements Serializable {
        private static final long serialVersionUID = 1L;
        /** The layout's items as last loaded, for the clicks on them. */
        public transient SegmentFeed segmentFeed;
    }

    public static class VisualAdsExtra implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Final, so an extra stays tied to one ad for its whole life.
         */
        public final VisualAd visualAd;

        public VisualAdsExtra(VisualAd visualAd) {
            this.visualAd = visualAd;
        }
    }

    /** The station a segment was opened from, when it is not the playing one. */
    public static class SegmentExtra implements Serializable {
        private static final long serialVersionUID = 1L;
        public String stationName;
        /**
         * Zero and the name null until set, so an unset extra names no station.
         */
        public int stationId;
    }

    public static class UnderwritingExtra implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Final, so an extra stays tied to one underwriting for its whole life.
         */
        public final Underwriting underwriting;

        public UnderwritingExtra(Underwriting underwriting) {
            this.underwriting = underwriting;
        }
    }
}
