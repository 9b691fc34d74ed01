/*
 * Runnable that opens the track info dialog for one captured item when no metadata is used;
 * stopPlayback here only calls removeTrackInfoDialog.
 */
package com.galrirex.musicals;

final class Audioplayer_1584445901_dc35209359_BlankTrackInfoTask implements Runnable {

    final AudioItem item;

    final Audioplayer_1584445901_dc35209359 outer;

    Audioplayer_1584445901_dc35209359_BlankTrackInfoTask(Audioplayer_1584445901_dc35209359 audioplayer, AudioItem audioitem) {
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Same flow as the metadata callback, except that playback stops before the fields change
        // and all track details are blank.
        outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1584445901_dc35209359.clearPending(outer);
        // Called before any field changes, unlike the metadata callback, which calls it after
        // infoReady is set.
        Audioplayer_1584445901_dc35209359.stopPlayback(outer);
        outer.trackName = item.title;
        outer.artist = "";
        outer.album = "";
        outer.genre = "";
        outer.notes = "";
        // Description still comes from the item, while the other details stay blank.
        outer.description = item.description;
        Audioplayer_1584445901_dc35209359.refreshTrackView(outer);
        // Set after the view refresh and just before the dialog is shown.
        outer.infoReady = true;
        outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
