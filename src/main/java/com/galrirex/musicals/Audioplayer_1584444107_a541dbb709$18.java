package com.galrirex.musicals;

    /**
     * Shows track info with only title and path known.
     */
    final class Audioplayer_1584444107_a541dbb709$18 implements Runnable {

        final AudioItem item;

        @Override
        public final void run() {
            this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
            this$0.registerTrack();
            this$0.trackDownloadCompletion();
            this$0.infoTitle = item.title;
            // These are cleared so values from a previous track are not shown.
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
            this$0.infoComment = "";
            this$0.infoPath = item.path;
            this$0.refreshTrackInfo();
            this$0.trackInfoShown = true;
            this$0.showDialog(Audioplayer.DIALOG_TRACK_INFO);
        }

        Audioplayer_1584444107_a541dbb709$18(Audioplayer_1584444107_a541dbb709 audioplayer,
            AudioItem audioitem) {
            this$0 = audioplayer;
            item = audioitem;
        }

    final Audioplayer_1584444107_a541dbb709 this$0;
    }
