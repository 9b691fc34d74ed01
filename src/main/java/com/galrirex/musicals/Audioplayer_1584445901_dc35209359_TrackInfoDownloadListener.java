/*
 * Passes a downloaded result for one item to applyTrackInfo, which delegates to onTrackFetched. It
 * also keeps the message from refused or failed status updates in errorMessage.
 */
package com.galrirex.musicals;

final class Audioplayer_1584445901_dc35209359_TrackInfoDownloadListener implements Downloader.DownloadListener {

    final AudioItem item;

    final Audioplayer_1584445901_dc35209359 outer;

    Audioplayer_1584445901_dc35209359_TrackInfoDownloadListener(Audioplayer_1584445901_dc35209359 audioplayer, AudioItem audioitem) {
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(TrackInfo2 info) {
        Audioplayer_1584445901_dc35209359.applyTrackInfo(outer, item, info);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Any other code leaves errorMessage as it was. Each matching update overwrites the
        // previous message.
        if (code == Downloader.STATUS_REFUSED || code == Downloader.STATUS_FAILED) {
            outer.errorMessage = message;
        }
    }
}
