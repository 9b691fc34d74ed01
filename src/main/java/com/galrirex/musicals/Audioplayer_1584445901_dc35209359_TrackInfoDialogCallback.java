/*
 * Fills the screen's track fields for one item from a metadata result, then opens the track info
 * dialog. The title and description come from the item. Artist, album and genre come from the
 * result, or are empty when it is null. The notes are always blank.
 */
package com.galrirex.musicals;

final class Audioplayer_1584445901_dc35209359_TrackInfoDialogCallback
        implements MetadataCallback {

    final AudioItem item;

    final Audioplayer_1584445901_dc35209359 outer;

    Audioplayer_1584445901_dc35209359_TrackInfoDialogCallback(Audioplayer_1584445901_dc35209359 audioplayer, AudioItem audioitem) {
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackInfo info) {
        outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        // clearPending only delegates to endTrackInfoRequest on the screen.
        Audioplayer_1584445901_dc35209359.clearPending(outer);
        outer.trackName = item.title;
        if (info != null) {
            outer.artist = info.artist;
            outer.album = info.album;
            outer.genre = info.genre;
        } else {
            outer.artist = "";
            outer.album = "";
            outer.genre = "";
        }
        outer.notes = "";
        outer.description = item.description;
        Audioplayer_1584445901_dc35209359.refreshTrackView(outer);
        outer.infoReady = true;
        // stopPlayback only delegates to removeTrackInfoDialog. It runs after the fields are
        // refreshed and the ready flag is set, and just before the dialog is shown.
        Audioplayer_1584445901_dc35209359.stopPlayback(outer);
        outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
