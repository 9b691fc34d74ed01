/*
 * Listens for one AudioItem's track-info download. A finished download goes to onTrackFetched
 * together with the item. A refused or failed status stores its message in outer.trackInfoError,
 * and every other status code is ignored.
 */
package com.galrirex.musicals;

class AudioItemResultListener implements Downloader.DownloadListener {
    final Audioplayer_1584460230_86ad6839a8 outer;
    private final AudioItem item;

    AudioItemResultListener( final Audioplayer_1584460230_86ad6839a8 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onDownloaded(final TrackInfo2 mp3Info) {
        Audioplayer_1584460230_86ad6839a8.onTrackFetched(this.outer, this.item, mp3Info);
    }

    @Override
    public final void onStatus(final String msg, final int code) {
        if (code == Downloader.STATUS_REFUSED || code == Downloader.STATUS_FAILED) {
            this.outer.trackInfoError = msg;
        }
    }
}
