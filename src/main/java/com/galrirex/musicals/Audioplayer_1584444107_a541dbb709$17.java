package com.galrirex.musicals;

    /**
     * Fills the track info for the captured item once metadata arrives, then shows dialog 2.
     */
    final class Audioplayer_1584444107_a541dbb709$17 implements MetadataCallback {

        final AudioItem item;

        Audioplayer_1584444107_a541dbb709$17(Audioplayer_1584444107_a541dbb709 audioplayer,
            AudioItem audioitem) {
            this$0 = audioplayer;
            item = audioitem;
        }

        @Override
        public final void onMetadata(TrackInfo trackinfo) {
            this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
            this$0.registerTrack();
            this$0.infoTitle = item.title;
            // Without metadata, artist, album and year are cleared so values from a previous track
            // are not shown.
            if (trackinfo != null)
            {
                this$0.infoArtist = trackinfo.artist;
                this$0.infoAlbum = trackinfo.album;
                this$0.infoYear = trackinfo.year;
            } else
            {
                this$0.infoArtist = "";
                this$0.infoAlbum = "";
                this$0.infoYear = "";
            }
            this$0.infoComment = "";
            this$0.infoPath = item.path;
            // Refreshed before trackInfoShown is set and the dialog is shown.
            this$0.refreshTrackInfo();
            this$0.trackInfoShown = true;
            this$0.trackDownloadCompletion();
            this$0.showDialog(Audioplayer.DIALOG_TRACK_INFO);
        }

    final Audioplayer_1584444107_a541dbb709 this$0;
}
