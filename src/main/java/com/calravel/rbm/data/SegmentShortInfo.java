/*
 * Carries the fields of a segment list item, fixed at construction except for one random suffix.
 * When the image URL contains the ad-server path tested by isDfpUrl, the item is flagged dfp.
 * generateNextDfpUid then draws a new value from the shared UID_RND sequence, and getImageUrl and
 * getSummary return their stored strings with "&c=" plus that value appended. Items without that
 * path return their stored strings unchanged and ignore generateNextDfpUid.
 */
package com.calravel.rbm.data;

import com.calravel.commons.lang.LangUtils;
import com.calravel.commons.lang.Randoms;

import java.time.ZonedDateTime;

import java.util.Set;

import javax.annotation.Nullable;

public class SegmentShortInfo {
    public final long internalId;
    public final @Nullable String title;
    public final boolean hasAudio;
    public final boolean hasVideo;
    public final @Nullable String category;
    public final Set<String> categories;
    public final boolean selected;
    private final @Nullable String imageUrl;
    private final @Nullable String summary;
    private final @Nullable ZonedDateTime startDate;
    private final @Nullable ZonedDateTime endDate;
    private final boolean dfp;

    private String dfpUidUrlPart;

    public SegmentShortInfo(long internalId, @Nullable String title, @Nullable String imageUrl, boolean hasAud, boolean hasVideo,
                            Set<String> categories, @Nullable String category, boolean selected, @Nullable String summary,
                            @Nullable ZonedDateTime startDate, @Nullable ZonedDateTime endDate) {
        this.internalId = internalId;
        this.title = title;
        this.imageUrl = imageUrl;
        this.hasAudio = hasAud;
        this.hasVideo = hasVideo;
        this.categories = categories;
        this.category = category;
        this.selected = selected;
        this.summary = summary;
        this.startDate = startDate;
        this.endDate = endDate;
        this.dfp = isDfpUrl(imageUrl);
    }

    public @Nullable ZonedDateTime getEndDate() {
        return endDate;
    }

    public @Nullable ZonedDateTime getStartDate() {
        return startDate;
    }

    /**
     * Call before reading getImageUrl or getSummary on a dfp item. Each call replaces the suffix:
     * a drawn value of 123 makes getImageUrl return imageUrl + "&c=123".
     */
    public void generateNextDfpUid() {

        if (!dfp)
            return;

        updateAndGetDfpUidUrlPart();
    }

    public @Nullable String getImageUrl() {
        return dfp ? (imageUrl + dfpUidUrlPart) : imageUrl;
    }

    public @Nullable String getSummary() {
        return dfp ? (summary + dfpUidUrlPart) : summary;
    }

    /**
     * Null or empty URLs are never dfp, and the path may appear anywhere in the string.
     */
    private static boolean isDfpUrl(@Nullable String url) {
        return LangUtils.isNotEmpty(url) && url.contains("pubads.g.doubleclick.net/gampad");
    }


    /**
     * Static, so every instance draws from one shared sequence.
     */
    private static final Randoms.RndSeq<String> UID_RND = Randoms.onAlphabet("0123456789", 9);

    private String updateAndGetDfpUidUrlPart() {
        String c = UID_RND.next();
        this.dfpUidUrlPart = "&c=" + c;
        return dfpUidUrlPart;
    }
}
