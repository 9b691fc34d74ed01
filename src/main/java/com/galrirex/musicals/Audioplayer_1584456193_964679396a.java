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
        access$3300(this, item, trackInfo2);
    }

    void clearMetadataDialog() {
        access$5300(this);
    }

    void fillMetadataDialog() {
        access$5100(this);
    }

    void prepareMetadataDialog() {
        access$5500(this);
    }
}
