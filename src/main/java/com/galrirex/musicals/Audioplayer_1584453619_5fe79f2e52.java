package com.galrirex.musicals;

/**
 * A build variant of the screen, for its own listener and task files: Audioplayer with the names
 * they use. Not in the manifest; the app starts Audioplayer.
 */
class Audioplayer_1584453619_5fe79f2e52 extends Audioplayer
{
    String downloadErrorMessage;
    String trackAlbum;
    String trackArtist;
    String trackComment;
    String trackDescription;
    String trackTitle;
    String trackYear;

    static void onTrackInfoDownloaded(Audioplayer_1584453619_5fe79f2e52 owner, AudioItem item, TrackInfo2 trackInfo2) {
        onTrackFetched(owner, item, trackInfo2);
    }

    static void prepareTrackInfoDialog(Audioplayer_1584453619_5fe79f2e52 owner) {
        removeTrackInfoDialog(owner);
    }

    static void stopTrackInfoLoading(Audioplayer_1584453619_5fe79f2e52 owner) {
        endTrackInfoRequest(owner);
    }

    void updateTrackInfo() {
        updateTrackInfoText(this);
    }
}
