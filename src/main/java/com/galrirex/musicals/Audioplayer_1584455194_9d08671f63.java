package com.galrirex.musicals;

/**
 * A build variant of the screen, for its own listener and task files: Audioplayer with the names
 * they use. Not in the manifest; the app starts Audioplayer.
 */
class Audioplayer_1584455194_9d08671f63 extends Audioplayer
{
    String album;
    String artist;
    String coverUrl;
    String failureReason;
    String genre;
    boolean ready;
    String title;
    String trackPath;

    static void clearPlaybackState(Audioplayer_1584455194_9d08671f63 owner) {
        endTrackInfoRequest(owner);
    }

    static void handleTrackInfo(Audioplayer_1584455194_9d08671f63 owner, AudioItem item, TrackInfo2 trackInfo2) {
        onTrackFetched(owner, item, trackInfo2);
    }

    static void prepareDialog(Audioplayer_1584455194_9d08671f63 owner) {
        removeTrackInfoDialog(owner);
    }

    static void refreshTrackView(Audioplayer_1584455194_9d08671f63 owner) {
        updateTrackInfoText(owner);
    }
}
