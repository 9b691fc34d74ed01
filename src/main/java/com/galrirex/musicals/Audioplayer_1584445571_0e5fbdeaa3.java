package com.galrirex.musicals;

/**
 * A build variant of the screen, for its own listener and task files: Audioplayer with the names
 * they use. Not in the manifest; the app starts Audioplayer.
 */
class Audioplayer_1584445571_0e5fbdeaa3 extends Audioplayer
{
    String errorMessage;
    String infoLocation;
    String infoYear;
    boolean trackInfoShown;

    void hideProgress() {
        endTrackInfoRequest(this);
    }

    void onTrackInfoDownloaded(AudioItem item, TrackInfo2 trackInfo2) {
        onTrackFetched(this, item, trackInfo2);
    }

    void resetProgress() {
        removeTrackInfoDialog(this);
    }

    void updateTrackInfo() {
        updateTrackInfoText(this);
    }
}
