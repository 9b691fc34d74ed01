package com.galrirex.musicals;

/**
 * Marks a keeper of an audio cache (AudioCacheService).
 */
public interface CacheListener
{
}
