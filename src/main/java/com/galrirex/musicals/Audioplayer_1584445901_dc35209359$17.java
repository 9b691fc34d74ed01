package com.galrirex.musicals;

final class Audioplayer_1584445901_dc35209359$17
        implements MetadataCallback {

    final AudioItem item;

    final Audioplayer_1584445901_dc35209359 this$0;

    Audioplayer_1584445901_dc35209359$17(Audioplayer_1584445901_dc35209359 _this, AudioItem audioitem) {
        this$0 = _this;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackInfo info) {
        this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1584445901_dc35209359.clearPending(this$0);
        this$0.trackName = item.title;
        // A null info still completes the flow, with artist, album and genre blanked.
        if (info != null) {
            this$0.artist = info.artist;
            this$0.album = info.album;
            this$0.genre = info.genre;
        } else {
            this$0.artist = "";
            this$0.album = "";
            this$0.genre = "";
        }
        // Notes are always cleared, whatever info holds.
        this$0.notes = "";
        this$0.description = item.description;
        Audioplayer_1584445901_dc35209359.refreshTrackView(this$0);
        // Marked ready only after the view is refreshed and before dialog 2 is shown.
        this$0.infoReady = true;
        Audioplayer_1584445901_dc35209359.stopPlayback(this$0);
        this$0.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
