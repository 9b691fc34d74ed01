package com.galrirex.musicals;

/**
 * A build variant of the screen, for its own listener and task files: Audioplayer with the names
 * they use. Not in the manifest; the app starts Audioplayer.
 */
class Audioplayer_1584453411_e9eae67aff extends Audioplayer
{
    String errorMessage;
    boolean hasMetadata;
    String itemTitle;
    String itemUrl;
    String trackAlbum;
    String trackArtist;
    String trackGenre;
    String trackTitle;

    static void handleLoadedItem(Audioplayer_1584453411_e9eae67aff owner, AudioItem item, TrackInfo2 trackInfo2) {
        onTrackFetched(owner, item, trackInfo2);
    }

    static void hideLoadingState(Audioplayer_1584453411_e9eae67aff owner) {
        endTrackInfoRequest(owner);
    }

    static void refreshTrackFields(Audioplayer_1584453411_e9eae67aff owner) {
        updateTrackInfoText(owner);
    }

    static void stopPlayback(Audioplayer_1584453411_e9eae67aff owner) {
        removeTrackInfoDialog(owner);
    }
}
