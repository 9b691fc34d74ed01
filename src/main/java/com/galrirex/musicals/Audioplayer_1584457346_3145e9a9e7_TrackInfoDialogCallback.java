/*
 * Fills the screen's track info fields from the tags read for one item, then shows the track info
 * dialog. This variant keeps the tag's year in place of its genre, and stores the item's path in
 * infoUrl.
 */
package com.galrirex.musicals;

final class Audioplayer_1584457346_3145e9a9e7_TrackInfoDialogCallback implements MetadataCallback {

    final Audioplayer_1584457346_3145e9a9e7 activity;

    final AudioItem item;

    Audioplayer_1584457346_3145e9a9e7_TrackInfoDialogCallback(Audioplayer_1584457346_3145e9a9e7 audioplayer, AudioItem audioItem) {
        this.activity = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackInfo trackInfo) {
        this.activity.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1584457346_3145e9a9e7.endTrackInfoRequest(this.activity);
        this.activity.infoTitle = this.item.title;
        // A null trackInfo, as TrackInfo.read returns where no tag is readable, makes artist,
        // album and year empty strings. The title still comes from the item.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoComment = "";
        this.activity.infoUrl = this.item.path;
        Audioplayer_1584457346_3145e9a9e7.updateTrackInfoText(this.activity);
        this.activity.trackInfoShown = true;
        Audioplayer_1584457346_3145e9a9e7.removeTrackInfoDialog(this.activity);
        // The dialog opens last, after updateTrackInfoText has run on the new values.
        this.activity.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }

}
