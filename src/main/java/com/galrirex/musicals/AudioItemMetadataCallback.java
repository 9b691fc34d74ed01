/*
 * Handles the result of a track-metadata lookup for one AudioItem. It closes the fetching dialog
 * and ends the request on outer, then copies the item's title and path into outer's info fields.
 * Artist, album and year come from the metadata when it is non-null and are blank otherwise, and
 * the comment is always blank. Finally it refreshes the info text, removes the old track-info
 * dialog and shows it again.
 */
package com.galrirex.musicals;

class AudioItemMetadataCallback implements MetadataCallback {
    final Audioplayer_1584460230_86ad6839a8 outer;
    private final AudioItem item;

    AudioItemMetadataCallback( final Audioplayer_1584460230_86ad6839a8 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackInfo metaData) {
        this.outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1584460230_86ad6839a8.endTrackInfoRequest(this.outer);
        this.outer.infoTitle = this.item.title;
        // A null TrackInfo still opens the dialog, with only the title and path filled in.
        if (metaData != null) {
            this.outer.infoArtist = metaData.artist;
            this.outer.infoAlbum = metaData.album;
            this.outer.infoYear = metaData.year;
        }
        else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }
        this.outer.infoComment = "";
        this.outer.infoPath = this.item.path;
        Audioplayer_1584460230_86ad6839a8.updateTrackInfoText(this.outer);
        this.outer.showTrackInfo = true;
        Audioplayer_1584460230_86ad6839a8.removeTrackInfoDialog(this.outer);
        this.outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
