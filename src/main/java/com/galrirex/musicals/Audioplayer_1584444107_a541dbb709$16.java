package com.galrirex.musicals;

    /**
     * Forwards download results for the item captured when the download was started.
     */
    final class Audioplayer_1584444107_a541dbb709$16 implements Downloader.DownloadListener {

        final AudioItem item;
        final Audioplayer_1584444107_a541dbb709 this$0;

        Audioplayer_1584444107_a541dbb709$16(Audioplayer_1584444107_a541dbb709 audioplayer,
            AudioItem audioitem) {
            this$0 = audioplayer;
            item = audioitem;
        }

        @Override
        public final void onDownloaded(TrackInfo2 trackinfo) {
            this$0.onDownloadComplete(item, trackinfo);
        }

        @Override
        public final void onStatus(String s, int i) {
            // Only codes -3 and -1 store the message. Other codes leave the previous message in
            // place.
            if (i == Downloader.STATUS_REFUSED || i == Downloader.STATUS_FAILED)
            {
                this$0.downloadErrorMessage = s;
            }
        }
    }
