/*
 * A download listener tied to one audio item: finished track info goes to the activity for that
 * item, and failure messages are recorded on the activity.
 */
package com.galrirex.musicals;

final class ItemDownloadListener implements Downloader.DownloadListener {
    final AudioItem item;
    final Audioplayer_1584456193_964679396a activity;

    ItemDownloadListener(Audioplayer_1584456193_964679396a activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloaded(TrackInfo2 trackInfo) {
        this.activity.applyDownloadedTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only refused or failed codes store the message; all other status codes are ignored.
        if (Downloader.STATUS_REFUSED == code || Downloader.STATUS_FAILED == code) {
            this.activity.failedTrackFile = message;
        }
    }
}
