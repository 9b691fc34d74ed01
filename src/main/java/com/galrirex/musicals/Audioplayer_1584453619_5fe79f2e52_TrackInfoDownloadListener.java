/*
 * Download listener bound to one player and one audio item; a finished download goes to
 * onTrackInfoDownloaded with that item, and status callbacks can record a message on the player.
 */
package com.galrirex.musicals;

final class Audioplayer_1584453619_5fe79f2e52_TrackInfoDownloadListener
    implements Downloader.DownloadListener
{

    Audioplayer_1584453619_5fe79f2e52_TrackInfoDownloadListener(Audioplayer_1584453619_5fe79f2e52 player, AudioItem audiofile)
    {
        this.player = player;
        audioItem = audiofile;
    }

    @Override
    public final void onDownloaded(TrackInfo2 trackinfo)
    {
        // Uses the item captured at construction, not whichever item is current when the download
        // ends.
        Audioplayer_1584453619_5fe79f2e52.onTrackInfoDownloaded(player, audioItem, trackinfo);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only status codes -3 and -1 keep their message on the player. All other codes are
        // ignored.
        if (code == Downloader.STATUS_REFUSED || code == Downloader.STATUS_FAILED)
        {
            player.downloadErrorMessage = message;
        }
    }

    final Audioplayer_1584453619_5fe79f2e52 player;
    final AudioItem audioItem;
}
