package com.galrirex.musicals;

/**
 * A build variant of the screen, for its own listener and task files: Audioplayer with the names
 * they use. Not in the manifest; the app starts Audioplayer.
 */
class Audioplayer_1584441672_7ce4924c67 extends Audioplayer
{
    String album;
    String artist;
    String comment;
    String failedPath;
    boolean metadataLoaded;
    String title;
    String url;
    String year;

    static void applyLoadedItem(Audioplayer_1584441672_7ce4924c67 owner, AudioItem item, TrackInfo2 trackInfo2) {
        onTrackFetched(owner, item, trackInfo2);
    }

    static void clearDialogState(Audioplayer_1584441672_7ce4924c67 owner) {
        endTrackInfoRequest(owner);
    }

    static void prepareTrack(Audioplayer_1584441672_7ce4924c67 owner) {
        removeTrackInfoDialog(owner);
    }

    static void updateTrackDisplay(Audioplayer_1584441672_7ce4924c67 owner) {
        updateTrackInfoText(owner);
    }
}
