/*
 * A metadata callback for one audio item: it closes the fetching dialog, fills the activity's
 * metadata fields from the returned track info, and opens the track info dialog in editing mode.
 */
package com.galrirex.musicals;

final class ItemMetadataCallback implements MetadataCallback {
    final AudioItem item;
    final Audioplayer_1584456193_964679396a activity;

    ItemMetadataCallback(Audioplayer_1584456193_964679396a activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackInfo trackInfo) {
        this.activity.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        this.activity.clearMetadataDialog();
        this.activity.metadataTitle = this.item.title;
        // A null trackInfo blanks artist, album and genre; the title and path always come from the
        // item, and the comment is always blank.
        if (null != trackInfo) {
            this.activity.metadataArtist = trackInfo.artist;
            this.activity.metadataAlbum = trackInfo.album;
            this.activity.metadataGenre = trackInfo.genre;
        }
        else {
            this.activity.metadataArtist = "";
            this.activity.metadataAlbum = "";
            this.activity.metadataGenre = "";
        }
        this.activity.metadataComment = "";
        this.activity.metadataPath = this.item.path;
        this.activity.fillMetadataDialog();
        this.activity.editingMetadata = true;
        this.activity.prepareMetadataDialog();
        this.activity.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
