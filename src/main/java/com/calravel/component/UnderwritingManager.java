package com.calravel.component;

import android.content.res.Resources;
import android.util.SparseArray;
import android.util.SparseLongArray;

import androidx.annotation.Nullable;

import com.calravel.App;
import com.calravel.R;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.Underwriting;
import com.calravel.rbm.data.VisualAd;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Chooses the underwriting (sponsor message) played before a station's stream, keeps the last
 * AdsWizz underwriting found in each station's stream, and spaces prerolls by the station's
 * replay delay.
 */
@Singleton
public class UnderwritingManager {

    private final SparseArray<Underwriting> adwizzUnderwritings = new SparseArray<>();
    private final SparseLongArray lastPrerollTimes = new SparseLongArray();
    /**
     * For each station, the next preroll's position. It is taken modulo the current count, so a
     * shorter list still yields a valid index.
     */
    private final SparseArray<Integer> nextIndexes = new SparseArray<>();

    @Inject
    public UnderwritingManager() {
    }

    public synchronized void setAdwizzUnderwriting(Station station, Underwriting underwriting) {
        // Replaces any AdsWizz underwriting stored earlier for the station.
        adwizzUnderwritings.put(station.getId(), underwriting);
    }

    /**
     * An underwriting for an AdsWizz cue point: shown for the cue's duration, with the companion
     * banner of the cue's context when R.string.adswizz_companion_url (context, listener id) is set.
     */
    public static Underwriting createAdWizzUnderwriting(int duration, String context, Station station,
                                                        Resources res, String listenerId) {
        Underwriting underwriting = new Underwriting();
        underwriting.setCampaignName("AdsWizz " + station.getName());
        underwriting.setDisplayDuration(duration);
        underwriting.setSkippable(true);
        String template = res.getString(R.string.adswizz_companion_url);
        List<VisualAd> ads = new ArrayList<>();
        // An empty template leaves an empty list of visual ads, not null.
        if (!template.isEmpty()) {
            VisualAd ad = new VisualAd();
            // The template gets the context first and the listener id second.
            ad.setVisualUrl(String.format(template, context, listenerId));
            ad.setStyle(VisualAd.STYLE_FULL_MEDIUM);
            ad.setUnderwriting(underwriting);
            ads.add(ad);
        }
        underwriting.setVisualAds(ads);
        return underwriting;
    }

    /**
     * True when the station's replay delay (minutes) has passed since its last preroll; a true
     * answer counts as the preroll being shown now.
     */
    public static boolean isNeedToReplayUnderwriting(@Nullable Station station) {
        if (station == null) return false;
        // The static methods lock the manager returned by App.ctx(). The synchronized setter uses
        // the same monitor when called on that instance.
        UnderwritingManager manager = App.ctx().getUnderwritingManager();
        synchronized (manager) {
            long now = System.currentTimeMillis();
            // -1 marks a station that has never had a preroll, so its first check passes.
            long last = manager.lastPrerollTimes.get(station.getId(), -1L);
            long delay = TimeUnit.MINUTES.toMillis(station.getReplayUnderwritingDelay());
            // A zero delay lets every check pass unless the clock has moved back.
            if (last >= 0 && now - last < delay) return false;
            // Recorded as soon as the answer is true, so a second call within the delay gets false
            // even if the first preroll never played.
            manager.lastPrerollTimes.put(station.getId(), now);
            return true;
        }
    }

    /**
     * The station's next active underwriting with a preroll, in turn; the last AdsWizz
     * underwriting when the station has none.
     */
    @Nullable
    public static Underwriting getNextPrerollUnderwriting(@Nullable Station station) {
        if (station == null) return null;
        UnderwritingManager manager = App.ctx().getUnderwritingManager();
        synchronized (manager) {
            List<Underwriting> prerolls = new ArrayList<>();
            for (Underwriting u : station.getUnderwritings()) {
                if (u.isActive() && (u.hasAudioPreroll() || u.hasVideoPreroll())) prerolls.add(u);
            }
            // This falls back to the AdsWizz underwriting, which is null when none was set for the
            // station.
            if (prerolls.isEmpty()) return manager.adwizzUnderwritings.get(station.getId());
            // With 3 prerolls and a stored 4, the index is 1 and 2 is stored next.
            int index = manager.nextIndexes.get(station.getId(), 0) % prerolls.size();
            manager.nextIndexes.put(station.getId(), index + 1);
            return prerolls.get(index);
        }
    }
}
