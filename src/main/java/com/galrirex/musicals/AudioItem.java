package com.galrirex.musicals;

/**
 * One track of a playlist.
 */
public class AudioItem
{
    public String title;
    /** The track's file or URL. */
    public String path;
    public String description;
    public String trackType;
    /** The track's cover image; only build variants name it. */
    public String coverUrl;

    public AudioItem(String title, String path, String description, String trackType) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.trackType = trackType;
    }
}
