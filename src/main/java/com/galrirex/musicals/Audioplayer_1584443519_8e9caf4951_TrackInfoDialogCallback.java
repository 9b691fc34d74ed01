/*
 * Metadata callback tied to one player and the audio item captured at construction; it ends the
 * pending track info request, copies what metadata there is and opens the track info dialog.
 */
package com.galrirex.musicals;

/**
 * Fills the outer class's info fields from the item and its metadata. Removes dialog 3 and then
 * shows dialog 2.
 */
final class Audioplayer_1584443519_8e9caf4951_TrackInfoDialogCallback implements MetadataCallback {

    final /* synthetic */ Audioplayer_1584443519_8e9caf4951 outer;
    final /* synthetic */ AudioItem audioItem;

    Audioplayer_1584443519_8e9caf4951_TrackInfoDialogCallback(
            final Audioplayer_1584443519_8e9caf4951 outer,
            final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata(final TrackInfo info) {
        outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        // The request is ended before any info field is written.
        Audioplayer_1584443519_8e9caf4951.endTrackInfoRequest(outer);
        outer.infoTitle = audioItem.title;
        // A null info still opens the dialog, with artist, album and comment set to empty strings.
        if (info != null) {
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
            outer.infoComment = info.comment;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoComment = "";
        }
        // Details are cleared in both branches; location always comes from the item's path.
        outer.infoDetails = "";
        outer.infoLocation = audioItem.path;
        Audioplayer_1584443519_8e9caf4951.updateTrackInfoText(outer);
        outer.trackInfoShown = true;
        // Runs after the fields are filled and trackInfoShown is set, just before the dialog is
        // shown; the blank-info task calls it before filling the fields.
        Audioplayer_1584443519_8e9caf4951.removeTrackInfoDialog(outer);
        outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
