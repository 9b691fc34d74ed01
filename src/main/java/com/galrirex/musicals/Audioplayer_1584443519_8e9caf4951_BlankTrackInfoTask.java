package com.galrirex.musicals;

/**
 * Does the same as the metadata callback with no metadata, except that removeTrackInfoDialog runs before the
 * fields are set, not after.
 */
final class Audioplayer_1584443519_8e9caf4951_BlankTrackInfoTask implements Runnable {

    final /* synthetic */ Audioplayer_1584443519_8e9caf4951 outer;
    final /* synthetic */ AudioItem audioItem;

    Audioplayer_1584443519_8e9caf4951_BlankTrackInfoTask(
            final Audioplayer_1584443519_8e9caf4951 outer,
            final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1584443519_8e9caf4951.endTrackInfoRequest(outer);
        Audioplayer_1584443519_8e9caf4951.removeTrackInfoDialog(outer);
        outer.infoTitle = audioItem.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoComment = "";
        outer.infoDetails = "";
        outer.infoLocation = audioItem.path;
        Audioplayer_1584443519_8e9caf4951.updateTrackInfoText(outer);
        outer.trackInfoShown = true;
        outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
