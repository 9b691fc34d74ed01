/*
 * Listener for one track's fetch on the variant screen: the result goes on to onTrackFetched, and
 * a refused or failed status leaves its message in failedPath.
 */
package com.galrirex.musicals;

final class Audioplayer_1584441672_7ce4924c67_TrackInfoDownloadListener implements Downloader.DownloadListener
{
    @Override
    public final void onDownloaded(TrackInfo2 trackInfo2)
    {
        Audioplayer_1584441672_7ce4924c67.applyLoadedItem(outer, item, trackInfo2);
    }

    /**
     * Any other status code is ignored, and a later failure overwrites the stored message.
     */
    @Override
    public final void onStatus(String message, int code)
    {
        // Only result codes -3 and -1 remember the path
        if (code == Downloader.STATUS_REFUSED || code == Downloader.STATUS_FAILED)
            outer.failedPath = message;
    }

    Audioplayer_1584441672_7ce4924c67_TrackInfoDownloadListener(Audioplayer_1584441672_7ce4924c67 player, AudioItem audioitem)
    {
        outer = player;
        item = audioitem;
    }

    final Audioplayer_1584441672_7ce4924c67 outer;
    final AudioItem item;
}
