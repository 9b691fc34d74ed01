package com.galrirex.musicals;

/**
 * A build variant of the screen, for its own listener and task files: Audioplayer with the names
 * they use. Not in the manifest; the app starts Audioplayer.
 */
class Audioplayer_1584444107_a541dbb709 extends Audioplayer
{
    String downloadErrorMessage;
    String infoYear;
    boolean trackInfoShown;

    void onDownloadComplete(AudioItem item, TrackInfo2 trackInfo2) {
        onTrackFetched(this, item, trackInfo2);
    }

    void refreshTrackInfo() {
        updateTrackInfoText(this);
    }

    void registerTrack() {
        endTrackInfoRequest(this);
    }

    void trackDownloadCompletion() {
        removeTrackInfoDialog(this);
    }
}
