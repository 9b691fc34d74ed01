/*
 * Opens the track-info dialog for one AudioItem with no metadata. It follows the same steps as
 * AudioItemMetadataCallback, but only the title and path are filled in, and artist, album, year
 * and comment are set to empty strings. The old track-info dialog is removed before the info
 * fields are set, and the dialog is shown again last.
 */
package com.galrirex.musicals;

class AudioItemRunnable implements Runnable {
    final Audioplayer_1584460230_86ad6839a8 outer;
    private final AudioItem item;

    AudioItemRunnable( final Audioplayer_1584460230_86ad6839a8 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1584460230_86ad6839a8.endTrackInfoRequest(this.outer);
        Audioplayer_1584460230_86ad6839a8.removeTrackInfoDialog(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoComment = "";
        this.outer.infoPath = this.item.path;
        Audioplayer_1584460230_86ad6839a8.updateTrackInfoText(this.outer);
        this.outer.showTrackInfo = true;
        this.outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
