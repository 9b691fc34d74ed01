package com.galrirex.musicals;

/**
 * A build variant of the screen, for its own listener and task files: Audioplayer with the names
 * they use. Not in the manifest; the app starts Audioplayer.
 */
class Audioplayer_1584445020_4dcb455eaa extends Audioplayer
{
    String infoLocation;
    String lastErrorMessage;
    boolean showingTrackInfo;

    static void clearTrackInfo(Audioplayer_1584445020_4dcb455eaa owner) {
        endTrackInfoRequest(owner);
    }

    static void onTrackLoaded(Audioplayer_1584445020_4dcb455eaa owner, AudioItem item, TrackInfo2 trackInfo2) {
        onTrackFetched(owner, item, trackInfo2);
    }

    static void resetPlayer(Audioplayer_1584445020_4dcb455eaa owner) {
        removeTrackInfoDialog(owner);
    }

    static void updateTrackInfo(Audioplayer_1584445020_4dcb455eaa owner) {
        updateTrackInfoText(owner);
    }
}
