/*
 * Passes one item's Downloader results to the screen. The fetched file goes to onTrackFetched with
 * the item, and a message is kept only for STATUS_REFUSED or STATUS_FAILED.
 */
package com.galrirex.musicals;

final class Audioplayer_1584456977_9e78225ae2_TrackInfoDownloadListener implements Downloader.DownloadListener {

    final Audioplayer_1584456977_9e78225ae2 player;
    final AudioItem item;

    Audioplayer_1584456977_9e78225ae2_TrackInfoDownloadListener(Audioplayer_1584456977_9e78225ae2 audioplayer, AudioItem audioitem) {
        player = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onStatus(String message, int code) {
        if (code == Downloader.STATUS_REFUSED || code == Downloader.STATUS_FAILED) {
            // Other status codes leave errorMessage as it was.
            player.errorMessage = message;
        }
    }

    @Override
    public final void onDownloaded(TrackInfo2 trackinfo2) {
        Audioplayer_1584456977_9e78225ae2.onTrackFetched(player, item, trackinfo2);
    }
}
