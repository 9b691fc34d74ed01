/*
 * Forwards a downloaded result for one item to onTrackFetched and records the message that comes
 * with refused or failed status updates.
 */
package com.galrirex.musicals;

final class Audioplayer_1584454435_5a2b85cbc9_TrackInfoDownloadListener implements Downloader.DownloadListener {

    @Override
    public final void onDownloaded(TrackInfo2 trackinfo2)
    {
        Audioplayer_1584454435_5a2b85cbc9.onTrackFetched(outer, item, trackinfo2);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only error codes -3 and -1 keep the message
        if (code == Downloader.STATUS_REFUSED || code == Downloader.STATUS_FAILED)
        {
            // The field holds only the latest such message. Nothing here clears it after a later
            // success.
            outer.downloadErrorMessage = message;
        }
    }

    final Audioplayer_1584454435_5a2b85cbc9 outer;
    final AudioItem item;

    Audioplayer_1584454435_5a2b85cbc9_TrackInfoDownloadListener(Audioplayer_1584454435_5a2b85cbc9 audioplayer, AudioItem audioitem)
    {
        this.outer = audioplayer;
        this.item = audioitem;
    }
}
