/*
 * Connects one track's fetch to the variant screen: a result goes to onDownloadComplete, which
 * calls onTrackFetched, and a refused or failed status keeps its message in downloadErrorMessage.
 */
package com.galrirex.musicals;

    final class Audioplayer_1584444107_a541dbb709_TrackInfoDownloadListener implements Downloader.DownloadListener {

        final AudioItem item;
        final Audioplayer_1584444107_a541dbb709 outer;

        Audioplayer_1584444107_a541dbb709_TrackInfoDownloadListener(Audioplayer_1584444107_a541dbb709 audioplayer,
            AudioItem audioitem) {
            outer = audioplayer;
            item = audioitem;
        }

        @Override
        public final void onDownloaded(TrackInfo2 trackinfo) {
            outer.onDownloadComplete(item, trackinfo);
        }

        /**
         * Statuses other than these two are ignored; a later failure overwrites the earlier
         * message.
         */
        @Override
        public final void onStatus(String message, int code) {
            if (code == Downloader.STATUS_REFUSED || code == Downloader.STATUS_FAILED)
            {
                outer.downloadErrorMessage = message;
            }
        }
    }
