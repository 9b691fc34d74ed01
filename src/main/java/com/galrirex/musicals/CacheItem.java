package com.galrirex.musicals;

/**
 * One entry of an AudioCacheMap: a track's cached file and how its download stands.
 */
public final class CacheItem
{
    public enum DownloadStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean downloaded;
    /** Percent downloaded. */
    public int progress;
    public DownloadStatus status = DownloadStatus.READY;

    /** An entry for a key that is not cached. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem copy = new CacheItem();
        copy.path = path;
        copy.downloaded = downloaded;
        copy.progress = progress;
        copy.status = status;
        return copy;
    }
}
