/*
 * Links a Downloader to the screen for one item. onDownloaded hands the fetched file to
 * onTrackFetched, and onStatus keeps the message for a refusal or failure in downloadErrorMessage.
 */
package com.galrirex.musicals;

final class Audioplayer_1584457346_3145e9a9e7_TrackInfoDownloadListener implements Downloader.DownloadListener {

    final Audioplayer_1584457346_3145e9a9e7 activity;

    final AudioItem item;

    Audioplayer_1584457346_3145e9a9e7_TrackInfoDownloadListener(Audioplayer_1584457346_3145e9a9e7 audioplayer, AudioItem audioItem) {
        this.activity = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onDownloaded(TrackInfo2 trackInfo2) {
        Audioplayer_1584457346_3145e9a9e7.onTrackFetched(this.activity, this.item, trackInfo2);
    }

    @Override
    public final void onStatus(String message, int errorCode) {
        // Any other code is ignored, and a second refusal or failure replaces the earlier message.
        if (errorCode == Downloader.STATUS_REFUSED || errorCode == Downloader.STATUS_FAILED) {
            this.activity.downloadErrorMessage = message;
        }
    }

}
