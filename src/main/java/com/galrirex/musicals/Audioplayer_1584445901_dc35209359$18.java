package com.galrirex.musicals;

final class Audioplayer_1584445901_dc35209359$18 implements Runnable {

    final AudioItem item;

    final Audioplayer_1584445901_dc35209359 this$0;

    Audioplayer_1584445901_dc35209359$18(Audioplayer_1584445901_dc35209359 _this, AudioItem audioitem) {
        this$0 = _this;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Same flow as the metadata callback, except that playback stops before the fields change
        // and all track details are blank.
        this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1584445901_dc35209359.clearPending(this$0);
        Audioplayer_1584445901_dc35209359.stopPlayback(this$0);
        this$0.trackName = item.title;
        this$0.artist = "";
        this$0.album = "";
        this$0.genre = "";
        this$0.notes = "";
        this$0.description = item.description;
        Audioplayer_1584445901_dc35209359.refreshTrackView(this$0);
        this$0.infoReady = true;
        this$0.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
