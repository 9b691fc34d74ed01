/*
 * Hands a downloaded result for one item to onTrackFetched, and keeps the message from refused or
 * failed status updates in lastErrorText.
 */
package com.galrirex.musicals;

final class Audioplayer_1584454800_c5342e9166_TrackInfoDownloadListener implements Downloader.DownloadListener {

    final Audioplayer_1584454800_c5342e9166 player;
    final AudioItem item;

    @Override
    public final void onDownloaded(TrackInfo2 loadeditem) {
        Audioplayer_1584454800_c5342e9166.onTrackFetched(player, item, loadeditem);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only these two error codes keep the message
        if (code == Downloader.STATUS_REFUSED || code == Downloader.STATUS_FAILED) {
            // Each refusal or failure overwrites the previous text. Every other code leaves the
            // field unchanged.
            player.lastErrorText = message;
        }
    }

    Audioplayer_1584454800_c5342e9166_TrackInfoDownloadListener(Audioplayer_1584454800_c5342e9166 audioplayer, AudioItem audioitem) {
        player = audioplayer;
        item = audioitem;
    }
}
