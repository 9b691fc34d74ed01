/*
 * Receives read tags and shows them in dialog 2: closes dialog 3, ends the request, fills artist,
 * album and year from the tags, blanking them when trackinfo is null, then sets the path and
 * rebuilds the text.
 */
package com.galrirex.musicals;

    final class Audioplayer_1584444107_a541dbb709_TrackInfoDialogCallback implements MetadataCallback {

        final AudioItem item;

        Audioplayer_1584444107_a541dbb709_TrackInfoDialogCallback(Audioplayer_1584444107_a541dbb709 audioplayer,
            AudioItem audioitem) {
            outer = audioplayer;
            item = audioitem;
        }

        @Override
        public final void onMetadata(TrackInfo trackinfo) {
            outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
            // registerTrack only calls endTrackInfoRequest, clearing trackInfoReady.
            outer.registerTrack();
            outer.infoTitle = item.title;
            if (trackinfo != null)
            {
                outer.infoArtist = trackinfo.artist;
                outer.infoAlbum = trackinfo.album;
                outer.infoYear = trackinfo.year;
            } else
            {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoYear = "";
            }
            outer.infoComment = "";
            outer.infoPath = item.path;
            outer.refreshTrackInfo();
            outer.trackInfoShown = true;
            // Dialog 2 is dropped right before showDialog so it is built anew rather than reused.
            outer.trackDownloadCompletion();
            outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
        }

    final Audioplayer_1584444107_a541dbb709 outer;
}
