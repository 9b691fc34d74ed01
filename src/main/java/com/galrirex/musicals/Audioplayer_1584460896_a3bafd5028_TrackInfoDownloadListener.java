/*
 * Routes one item's Downloader results to the screen. A fetched file goes through applyTrackInfo,
 * which calls onTrackFetched, and the message of a refused or failed download is kept in
 * errorMessage.
 */
package com.galrirex.musicals;

final class Audioplayer_1584460896_a3bafd5028_TrackInfoDownloadListener
    implements Downloader.DownloadListener
{
    final Audioplayer_1584460896_a3bafd5028 outer;
    final AudioItem item;

    Audioplayer_1584460896_a3bafd5028_TrackInfoDownloadListener(Audioplayer_1584460896_a3bafd5028 audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(TrackInfo2 trackinfo)
    {
        Audioplayer_1584460896_a3bafd5028.applyTrackInfo(outer, item, trackinfo);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Other codes are ignored, and a later refusal or failure overwrites the earlier message.
        if (code == Downloader.STATUS_REFUSED || code == Downloader.STATUS_FAILED)
        {
            outer.errorMessage = message;
        }
    }
}
