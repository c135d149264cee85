/*
 * Maps one visual ad element onto a serializable object with Simple XML, keeping the raw style
 * string alongside the size, image URL and click target. The style string is read in two ways.
 * isBanner and isFull test its case-sensitive prefix, while style() parses it case-insensitively
 * into a Style of Type and Size and caches the result. toSegmentShortInfo wraps the ad in an
 * AdShortInfo so it can sit in a list of segment items, carrying the lazily built
 * ExtrasService.VisualAdsExtra.
 */
package com.calravel.rbm.data;

import com.annimon.stream.Exceptional;
import com.annimon.stream.Objects;
import com.annimon.stream.Stream;
import com.calravel.rbm.data.extra.ExtrasService;

import java.io.Serializable;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class VisualAd implements Serializable {

    /**
     * Known style strings; the Banner or Full prefix is what isBanner, isFull and Style.parse look
     * for.
     */
    public static final String STYLE_BANNER_SMALL = "BannerSmall";
    public static final String STYLE_BANNER_MEDIUM = "BannerMedium";
    public static final String STYLE_BANNER_LARGE = "BannerLarge";
    public static final String STYLE_BANNER_XLARGE = "BannerXLarge";
    public static final String STYLE_FULL_SMALL = "FullSmall";
    public static final String STYLE_FULL_MEDIUM = "FullMedium";
    public static final String STYLE_FULL_LARGE = "FullLarge";
    public static final String STYLE_FULL_XLARGE = "FullXLarge";
    public static final String STYLE_RSS_THUMBNAIL = "RSSThumbnail";


    private static final long serialVersionUID = 563019479088462724L;

    @Element(name = "click-url", required = false)
    private String clickUrl;
    @Element(name = "orientation", required = false)
    private String orientation; // Landscape or Portrait
    @Element(name = "style", required = false)
    private String style;
    @Element(name = "visual-url", required = false)
    private String visualUrl;
    @Element(name = "width", required = false)
    private int width;
    @Element(name = "height", required = false)
    private int height;

    private ExtrasService.VisualAdsExtra extras;

    private int id;
    private Underwriting underwriting;

    private String rawHtml; // Not set in the XML


    /**
     * Transient, so it is not serialized and is parsed again on the first style() call after
     * deserialization.
     */
    private transient Style mStyle;

    public String getClickUrl() {
        return clickUrl;
    }

    public int getHeight() {
        return height;
    }

    public String getOrientation() {
        return orientation;
    }

    public String getRawHtml() {
        return rawHtml;
    }

    public String getStyle() {
        return style;
    }

    public Underwriting getUnderwriting() {
        return underwriting;
    }

    public String getVisualUrl() {
        return visualUrl;
    }

    public int getWidth() {
        return width;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public void setRawHtml(String rawHtml) {
        this.rawHtml = rawHtml;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public void setUnderwriting(Underwriting underwriting) {
        this.underwriting = underwriting;
    }

    public void setVisualUrl(String visualUrl) {
        this.visualUrl = visualUrl;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public Integer getId() {
        return id;
    }

    /**
     * Parses once and reuses the cached Style, so a setStyle after the first call does not change
     * what this returns.
     */
    public Style style() {
        if (mStyle == null)
            mStyle = Style.parse(style);
        return mStyle;
    }

    public boolean isBanner() {
        // Case-sensitive prefix, unlike Style.parse; an ad with no style is neither.
        return style != null && style.startsWith("Banner");
    }

    public boolean isFull() {
        return style != null && style.startsWith("Full");
    }

    @Override
    public String toString() {
        return "VisualAd{" +
                "underwriting=" + underwriting +
                ", id=" + id +
                ", clickUrl='" + clickUrl + '\'' +
                ", orientation='" + orientation + '\'' +
                ", style='" + style + '\'' +
                ", visualUrl='" + visualUrl + '\'' +
                ", width=" + width +
                ", height=" + height +
                '}';
    }


    /**
     * visualUrl becomes the item's image URL, so SegmentShortInfo flags the item dfp when that URL
     * holds the ad-server path.
     */
    public SegmentShortInfo toSegmentShortInfo() {
        // Wraps the ad as a segment item: id 0, empty title, click URL as summary, and its extras.
        return new AdShortInfo(0, "", visualUrl, false, false, null, false, clickUrl, extras());
    }

    public ExtrasService.VisualAdsExtra extras() {
        if (extras == null) {
            extras = new ExtrasService.VisualAdsExtra(this);
        }
        return extras;
    }



    public enum Type {
        FULL,
        BANNER,
        UNKNOWN,
    }

    public enum Size {
        SMALL,
        MEDIUM,
        LARGE,
        XLARGE,
        UNKNOWN,
        ;
        /**
         * Upper-cases with the root locale and falls back to UNKNOWN whenever valueOf throws,
         * which covers null and unmatched names. For example, "xlarge" gives XLARGE and "huge"
         * gives UNKNOWN.
         */
        public static Size parse(String s) {
            return Exceptional.of(() -> valueOf(s.toUpperCase(Locale.ROOT))).getOrElse(UNKNOWN);
        }
    }

    public static class Style {
        public final Type type;
        public final Size size;

        public Style(Type type, Size size) {
            this.type = type;
            this.size = size;
        }

        public static Style parse(String s) {

            String style = s.toUpperCase(Locale.ROOT);

            // The regex is case-insensitive, so it matches the upper-cased input, and find lets
            // the match start anywhere in the string. The size alternatives are tried in order,
            // with .* taking any other tail.
            Pattern pattern = Pattern.compile("(full|banner)(small|medium|large|xlarge|.*)", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(style);
            if (matcher.find()) {
                String type = matcher.group(1);
                String size = matcher.group(2);

                // Both groups hold upper-case text and are compared with enum names. "FullXLarge"
                // gives FULL and XLARGE, "BannerHuge" gives BANNER and UNKNOWN, and "RSSThumbnail"
                // matches nothing and gives UNKNOWN for both.
                Type resultType = Stream.of(Type.values()).filter(tp -> type.equals(tp.name())).findFirst().orElse(Type.UNKNOWN);
                Size resultSize = Stream.of(Size.values()).filter(sz -> size.equals(sz.name())).findFirst().orElse(Size.UNKNOWN);
                return new Style(resultType, resultSize);
            } else {
                return new Style(Type.UNKNOWN, Size.UNKNOWN);
            }

        }

        /**
         * Two styles are equal when type and size match, and hashCode uses the same pair, so
         * parsed styles can be compared or used as keys.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Style style = (Style) o;
            return type == style.type &&
                    size == style.size;
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, size);
        }
    }


    /**
     * A segment item built from an ad, with no categories and no start or end dates; it also holds
     * the ad's extra object, which getExtra returns.
     */
    public static class AdShortInfo extends SegmentShortInfo {
        private final ExtrasService.VisualAdsExtra extra;

        public AdShortInfo(long internalId, String title, String imageUrl, boolean hasAud, boolean hasVideo, String category, boolean selected, String summary, ExtrasService.VisualAdsExtra extra) {
            super(internalId, title, imageUrl, hasAud, hasVideo, Collections.emptySet(), category, selected, summary, null, null);
            this.extra = extra;
        }

        public ExtrasService.VisualAdsExtra getExtra() {
            return extra;
        }
    }
}
