/*
 * Forwards one track's fetch result to onTrackFetched with the screen and item it was built for,
 * and stores the first argument of a refused or failed status in failedUrl.
 */
package com.galrirex.musicals;

final class Audioplayer_1584443519_8e9caf4951_TrackInfoDownloadListener implements Downloader.DownloadListener {

    final /* synthetic */ Audioplayer_1584443519_8e9caf4951 outer;
    final /* synthetic */ AudioItem audioItem;

    Audioplayer_1584443519_8e9caf4951_TrackInfoDownloadListener(
            final Audioplayer_1584443519_8e9caf4951 outer,
            final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onDownloaded(final TrackInfo2 item) {

        Audioplayer_1584443519_8e9caf4951.onTrackFetched(outer, audioItem, item);
    }

    /**
     * Other status codes leave failedUrl as it was; each failure replaces it.
     */
    @Override
    public final void onStatus(final String url, final int errorId) {
        if ((errorId == Downloader.STATUS_REFUSED)
                || (errorId == Downloader.STATUS_FAILED)) {
            outer.failedUrl = url;
        }
    }
}
