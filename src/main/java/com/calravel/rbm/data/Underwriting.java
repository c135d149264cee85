/*
 * Maps an underwriting element of the XML API onto a serializable object with Simple XML; the root
 * is not strict, so unknown elements are ignored. It combines campaign timing, an optional preroll
 * and a list of visual ads. isActive tests the campaign window against the clock, and the has*
 * methods decide which ad forms exist. extras lazily wraps this object in an
 * ExtrasService.UnderwritingExtra that is kept for later calls.
 */
package com.calravel.rbm.data;

import com.annimon.stream.Stream;
import com.calravel.commons.lang.LangUtils;
import com.calravel.rbm.data.extra.ExtrasService;
import com.calravel.rbm.impl.DateTimeConverter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

@Root(strict = false)
public class Underwriting implements Serializable {

    private static final String TAG = "Underwriting";
    private static final long serialVersionUID = 563019479088462724L;
    public static final String PORTRAIT = "Portrait";
    public static final String LANDSCAPE = "Landscape";

    protected Integer id;

    @Element(name = "underwriting-id", required = false)
    private int underwritingId;

    @Element(name = "frequency", required = false)
    private Integer frequency;
    @Element(name = "display-duration", required = false)
    private int displayDuration;
    @Element(name = "start-campaign", required = false)
    @Convert(DateTimeConverter.class)
    private DateTime startCampaignDate;
    @Element(name = "end-campaign", required = false)
    @Convert(DateTimeConverter.class)
    private DateTime endCampaignDate;
    /**
     * Stays Undefined when the element is absent, which makes both preroll checks false.
     */
    @Element(name = "preroll-type", required = false)
    private PrerollType mPrerollType = PrerollType.Undefined;// Video, Audio
    @Element(name = "preroll-url", required = false)
    private String prerollUrl;

    /**
     * allow-skip and campaign-name lack required = false, so Simple XML's default makes them
     * required and a document missing either fails to parse.
     */
    @Element(name = "allow-skip")
    private boolean mSkippable;
    @ElementList(name = "visual-ads", required = false)
    private List<VisualAd> visualAds = new ArrayList<>();
    @Element(name = "campaign-name")
    private String campaignName = "";

    private ExtrasService.UnderwritingExtra extras;


    /**
     * Returns a copy of the list, so callers can change it without touching this object, though
     * the VisualAd elements themselves are shared.
     */
    public ArrayList<VisualAd> getVisualAds() {
        return new ArrayList<VisualAd>(visualAds);
    }

    /**
     * A missing date counts as 0 and leaves that side open, and both bounds are exclusive. For
     * example, start 1000 and end 2000 are active only for 1000 < now < 2000, and no dates at all
     * means always active.
     */
    public boolean isActive() {
        long start = startCampaignDate == null ? 0 : startCampaignDate.getMillis();
        long end = endCampaignDate == null ? 0 : endCampaignDate.getMillis();
        long now = System.currentTimeMillis();
        return (start == 0 || now > start) &&
                (end == 0 || now < end);
    }


    /**
     * Matches the raw style string exactly and case-sensitively. Ads without a style are skipped,
     * and each call returns a fresh, possibly empty list.
     */
    public List<VisualAd> findVisualAdsByStyle(String style) {
        List<VisualAd> result = new ArrayList<>();
        for (VisualAd visualAd : visualAds) {
            if (visualAd.getStyle() != null && visualAd.getStyle().equals(style)) {
                result.add(visualAd);
            }
        }
        return result;
    }

    public boolean hasAudioPreroll() {
        return mPrerollType == PrerollType.Audio && LangUtils.isNotEmpty(prerollUrl);
    }

    /**
     * Needs a visual ad to play rather than a preroll URL, unlike the audio check.
     */
    public boolean hasVideoPreroll() {
        return mPrerollType == PrerollType.Video && hasAnyVisualAd();
    }

    public boolean hasAnyVisualAd() {
        return LangUtils.isNotEmpty(visualAds);
    }

    public boolean hasFullVisualAd() {
        // An ad with a null style is neither full nor banner.
        return Stream.of(visualAds).anyMatch(ad -> ad.isFull());
    }

    public boolean hasBannerVisualAd() {
        return Stream.of(visualAds).anyMatch(ad -> ad.isBanner());
    }


    /**
     * Built from this object on the first call and returned unchanged afterwards.
     */
    public ExtrasService.UnderwritingExtra extras() {
        if (extras == null) {
            extras = new ExtrasService.UnderwritingExtra(this);
        }
        return extras;
    }

    public String getCampaignName() {
        return campaignName;
    }

    public int getDisplayDuration() {
        return displayDuration;
    }

    public DateTime getEndCampaignDate() {
        return endCampaignDate;
    }

    public Integer getFrequency() {
        return frequency;
    }

    public PrerollType getPrerollType() {
        return mPrerollType;
    }

    public String getPrerollUrl() {
        return prerollUrl;
    }

    public DateTime getStartCampaignDate() {
        return startCampaignDate;
    }

    public int getUnderwritingId() {
        return underwritingId;
    }

    public boolean isSkippable() {
        return mSkippable;
    }

    public void setCampaignName(String campaignName) {
        this.campaignName = campaignName;
    }

    public void setDisplayDuration(int displayDuration) {
        this.displayDuration = displayDuration;
    }

    public void setEndCampaignDate(DateTime endCampaignDate) {
        this.endCampaignDate = endCampaignDate;
    }

    public void setFrequency(Integer frequency) {
        this.frequency = frequency;
    }

    public void setPrerollUrl(String prerollUrl) {
        this.prerollUrl = prerollUrl;
    }

    public void setSkippable(boolean skippable) {
        mSkippable = skippable;
    }

    public void setStartCampaignDate(DateTime startCampaignDate) {
        this.startCampaignDate = startCampaignDate;
    }

    public void setUnderwritingId(int underwritingId) {
        this.underwritingId = underwritingId;
    }

    /**
     * Keeps the passed list itself, so later changes to it show through getVisualAds and the has*
     * checks.
     */
    public void setVisualAds(List<VisualAd> visualAds) {
        this.visualAds = visualAds;
    }


    public enum PrerollType {
        Audio,
        Video,
        Undefined
    }

}
