package com.galrirex.musicals;

/**
 * Passes download updates for an item on to the player and keeps the message
 * that comes with status codes -3 and -1.
 */
final class Audioplayer_1584454016_9eda7c19cc_TrackInfoDownloadListener
    implements Downloader.DownloadListener
{

    Audioplayer_1584454016_9eda7c19cc_TrackInfoDownloadListener(Audioplayer_1584454016_9eda7c19cc audioplayer, AudioItem audioItem)
    {
        outer = audioplayer;
        item = audioItem;
    }

    @Override
    public final void onDownloaded(TrackInfo2 trackInfo)
    {
        Audioplayer_1584454016_9eda7c19cc.onTrackFetched(outer, item, trackInfo);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Any other code leaves statusMessage unchanged. A later -3 or -1 overwrites the earlier
        // text.
        switch(code)
        {
        default:
            return;

        case Downloader.STATUS_REFUSED: 
        case Downloader.STATUS_FAILED: 
            outer.statusMessage = message;
            return;
        }
    }

    final Audioplayer_1584454016_9eda7c19cc outer;
    final AudioItem item;
}
