/*
 * Replaces the fetching dialog with the track info dialog when no metadata is available, filling
 * it from the item alone and marking the metadata as being edited.
 */
package com.galrirex.musicals;

final class ItemFallbackRunnable implements Runnable {
    final AudioItem item;
    final Audioplayer_1584456193_964679396a activity;

    ItemFallbackRunnable(Audioplayer_1584456193_964679396a activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        this.activity.clearMetadataDialog();
        this.activity.prepareMetadataDialog();
        // Only the title and path come from the item; artist, album, genre and comment are
        // blanked.
        this.activity.metadataTitle = this.item.title;
        this.activity.metadataArtist = "";
        this.activity.metadataAlbum = "";
        this.activity.metadataGenre = "";
        this.activity.metadataComment = "";
        this.activity.metadataPath = this.item.path;
        this.activity.fillMetadataDialog();
        this.activity.editingMetadata = true;
        this.activity.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
