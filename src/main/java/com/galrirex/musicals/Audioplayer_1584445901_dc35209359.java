package com.galrirex.musicals;

/**
 * A build variant of the screen, for its own listener and task files: Audioplayer with the names
 * they use. Not in the manifest; the app starts Audioplayer.
 */
class Audioplayer_1584445901_dc35209359 extends Audioplayer
{
    String album;
    String artist;
    String description;
    String errorMessage;
    String genre;
    boolean infoReady;
    String notes;
    String trackName;

    static void applyTrackInfo(Audioplayer_1584445901_dc35209359 owner, AudioItem item, TrackInfo2 trackInfo2) {
        onTrackFetched(owner, item, trackInfo2);
    }

    static void clearPending(Audioplayer_1584445901_dc35209359 owner) {
        endTrackInfoRequest(owner);
    }

    static void refreshTrackView(Audioplayer_1584445901_dc35209359 owner) {
        updateTrackInfoText(owner);
    }

    static void stopPlayback(Audioplayer_1584445901_dc35209359 owner) {
        removeTrackInfoDialog(owner);
    }
}
