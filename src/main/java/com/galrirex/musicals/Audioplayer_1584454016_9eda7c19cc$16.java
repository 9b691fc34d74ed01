package com.galrirex.musicals;

/**
 * Passes download updates for an item on to the player and keeps the message
 * that comes with status codes -3 and -1.
 */
final class Audioplayer_1584454016_9eda7c19cc$16
    implements Downloader.DownloadListener
{

    Audioplayer_1584454016_9eda7c19cc$16(Audioplayer_1584454016_9eda7c19cc audioplayer_body, AudioItem audioItem)
    {
        this$0 = audioplayer_body;
        item = audioItem;
    }

    @Override
    public final void onDownloaded(TrackInfo2 trackInfo)
    {
        Audioplayer_1584454016_9eda7c19cc.onTrackFetched(this$0, item, trackInfo);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Any other code leaves statusMessage unchanged. A later -3 or -1 overwrites the earlier
        // text.
        switch(i)
        {
        default:
            return;

        case Downloader.STATUS_REFUSED: 
        case Downloader.STATUS_FAILED: 
            this$0.statusMessage = s;
            return;
        }
    }

    final Audioplayer_1584454016_9eda7c19cc this$0;
    final AudioItem item;
}
