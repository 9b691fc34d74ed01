package com.galrirex.musicals;

/**
 * A build variant of the screen, for its own listener and task files: Audioplayer with the names
 * they use. Not in the manifest; the app starts Audioplayer.
 */
class Audioplayer_1584460896_a3bafd5028 extends Audioplayer
{
    String album;
    String artist;
    String errorMessage;
    String genre;
    String lyrics;
    String path;
    boolean ready;
    String title;

    static void applyTrackInfo(Audioplayer_1584460896_a3bafd5028 owner, AudioItem item, TrackInfo2 trackInfo2) {
        onTrackFetched(owner, item, trackInfo2);
    }

    static void clearPendingState(Audioplayer_1584460896_a3bafd5028 owner) {
        endTrackInfoRequest(owner);
    }

    static void resetPlayer(Audioplayer_1584460896_a3bafd5028 owner) {
        removeTrackInfoDialog(owner);
    }

    static void updateTrackView(Audioplayer_1584460896_a3bafd5028 owner) {
        updateTrackInfoText(owner);
    }
}
