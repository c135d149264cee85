package com.calravel.pma.feature.pbs.mm.data.net.dto;

import java.util.List;

/** The Media Manager answers, with the attributes of their objects. */
public final class Responses {
    private Responses() {
    }

    /**
     * Each answer is a class with fixed type arguments. Gson reads a page's type from its generic
     * superclass, which lets a raw request be given just the class.
     */
    public static class Show extends Response<Response.Value<ShowAttributes>> {
    }

    public static class Seasons extends Response<Response.Array<SeasonAttributes>> {
    }

    public static class Episodes extends Response<Response.Array<EpisodeAttributes>> {
    }

    /**
     * Specials carry the same attributes as episodes.
     */
    public static class Specials extends Response<Response.Array<EpisodeAttributes>> {
    }

    public static class Assets extends Response<Response.Array<AssetAttributes>> {
    }

    public static class Image {
        public String image;
        public String profile;
    }

    /**
     * Field names are the JSON keys, so they keep the API's snake_case.
     */
    public static class ShowAttributes {
        public String title;
        public String slug;
        public String description_long;
        public Genre genre;
        public List<Image> images;
        public List<Link> links;
    }

    public static class Genre {
        public String slug;
    }

    public static class SeasonAttributes {
        public int ordinal;
    }

    /** An episode's or a special's attributes. */
    public static class EpisodeAttributes {
        public String title;
    }

    public static class AssetAttributes {
        public String title;
        public String slug;
        public String description_short;
        public String object_type;
        public List<Image> images;
        public List<Video> videos;
        public String player_code;
        public String web_url;
        public List<Chapter> chapters;
        public Parent parent_tree;
        public java.util.EnumMap<Availability, Window> availabilities;
    }

    public static class Video {
        public String url;
    }

    public static class Chapter {
        /**
         * In seconds. ShowPresenter turns these into milliseconds.
         */
        public double start;
    }

    /** An asset's parent: its episode, special or show, with that one's title. */
    public static class Parent {
        public String id;
        public EpisodeAttributes attributes;
    }

    /** When an asset is available to a group; a missing end means no end. */
    public static class Window {
        public org.threeten.bp.ZonedDateTime start;
        public org.threeten.bp.ZonedDateTime end;
    }
}
