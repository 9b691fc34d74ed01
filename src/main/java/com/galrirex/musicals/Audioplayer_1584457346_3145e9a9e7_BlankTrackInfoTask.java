/*
 * Runnable for one AudioItem that takes down the fetching dialog, ends the pending request through
 * endTrackInfoRequest and removeTrackInfoDialog, writes the six info fields, refreshes the text
 * and then shows the info dialog.
 */
package com.galrirex.musicals;

/**
 * Shows the track info dialog with only the item's title and URL, leaving every other field blank.
 */
final class Audioplayer_1584457346_3145e9a9e7_BlankTrackInfoTask implements Runnable {

    final Audioplayer_1584457346_3145e9a9e7 activity;

    final AudioItem item;

    Audioplayer_1584457346_3145e9a9e7_BlankTrackInfoTask(Audioplayer_1584457346_3145e9a9e7 audioplayer, AudioItem audioItem) {
        this.activity = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1584457346_3145e9a9e7.endTrackInfoRequest(this.activity);
        Audioplayer_1584457346_3145e9a9e7.removeTrackInfoDialog(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoUrl = this.item.path;
        // Runs only after all six fields are assigned, so the text it builds reads this item's
        // values and none left from an earlier track.
        Audioplayer_1584457346_3145e9a9e7.updateTrackInfoText(this.activity);
        this.activity.trackInfoShown = true;
        this.activity.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }

}
