package com.galrirex.musicals;

/**
 * Takes the tags read from a fetched track.
 */
interface MetadataCallback
{
    void onMetadata(TrackInfo trackInfo);
}
