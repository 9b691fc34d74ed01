package com.galrirex.musicals;

/**
 * Hears of each change of a cache entry's download status.
 */
public interface StatusCallback
{
    void onStatusChanged(String key, CacheItem.DownloadStatus status);
}
