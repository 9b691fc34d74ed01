package com.galrirex.musicals;

/**
 * A build variant of the screen, for its own listener and task files: Audioplayer with the names
 * they use. Not in the manifest; the app starts Audioplayer.
 */
class Audioplayer_1584456536_3c08a70775 extends Audioplayer
{
    String errorMessage;
    String infoDescription;
    boolean showingTrackInfo;

    void handleLoadedItem(AudioItem item, TrackInfo2 trackInfo2) {
        onTrackFetched(this, item, trackInfo2);
    }

    void hideProgress() {
        endTrackInfoRequest(this);
    }

    void refreshTrackFields() {
        updateTrackInfoText(this);
    }

    void resetPlayback() {
        removeTrackInfoDialog(this);
    }
}
