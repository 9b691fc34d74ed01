/*
 * Shows dialog 2 with blank tags for a track: after closing dialog 3 it ends the request and drops
 * the old dialog 2 through the variant's wrappers, then sets the title and path and asks for
 * dialog 2.
 */
package com.galrirex.musicals;

    final class Audioplayer_1584444107_a541dbb709_BlankTrackInfoTask implements Runnable {

        final AudioItem item;

        @Override
        public final void run() {
            outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
            outer.registerTrack();
            // trackDownloadCompletion removes dialog 2 so showDialog builds it anew.
            outer.trackDownloadCompletion();
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
            outer.infoComment = "";
            outer.infoPath = item.path;
            outer.refreshTrackInfo();
            outer.trackInfoShown = true;
            outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
        }

        Audioplayer_1584444107_a541dbb709_BlankTrackInfoTask(Audioplayer_1584444107_a541dbb709 audioplayer,
            AudioItem audioitem) {
            outer = audioplayer;
            item = audioitem;
        }

    final Audioplayer_1584444107_a541dbb709 outer;
    }
