package com.galrirex.musicals;

/**
 * A build variant of the screen, for its own listener and task files: Audioplayer with the names
 * they use. Not in the manifest; the app starts Audioplayer.
 */
class Audioplayer_1584452946_494f5bbffe extends Audioplayer
{
    String failedDownloadTag;
    String trackAlbum;
    String trackArtist;
    String trackComment;
    boolean trackReady;
    String trackSource;
    String trackTitle;
    String trackYear;

    void initializePlayer() {
        removeTrackInfoDialog(this);
    }

    void resetTrackPositionVariables() {
        endTrackInfoRequest(this);
    }

    void trackInfoFetched(AudioItem item, TrackInfo2 trackInfo2) {
        onTrackFetched(this, item, trackInfo2);
    }

    void updateTrackInfo() {
        updateTrackInfoText(this);
    }
}
