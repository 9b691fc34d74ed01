package com.galrirex.musicals;

/**
 * A build variant of the screen, for its own listener and task files: Audioplayer with the names
 * they use. Not in the manifest; the app starts Audioplayer.
 */
class Audioplayer_1584456193_964679396a extends Audioplayer
{
    boolean editingMetadata;
    String failedTrackFile;
    String metadataAlbum;
    String metadataArtist;
    String metadataComment;
    String metadataGenre;
    String metadataPath;
    String metadataTitle;

    void applyDownloadedTrackInfo(AudioItem item, TrackInfo2 trackInfo2) {
        onTrackFetched(this, item, trackInfo2);
    }

    void clearMetadataDialog() {
        endTrackInfoRequest(this);
    }

    void fillMetadataDialog() {
        updateTrackInfoText(this);
    }

    void prepareMetadataDialog() {
        removeTrackInfoDialog(this);
    }
}
