/*
 * Fills the screen's track info fields from the tags read for one item, then shows the track info
 * dialog. Unlike the other variants, it keeps the item's path rather than its description.
 */
package com.galrirex.musicals;

final class Audioplayer_1584456977_9e78225ae2_TrackInfoDialogCallback implements MetadataCallback {

    final Audioplayer_1584456977_9e78225ae2 player;
    final AudioItem item;

    Audioplayer_1584456977_9e78225ae2_TrackInfoDialogCallback(Audioplayer_1584456977_9e78225ae2 audioplayer, AudioItem audioitem) {
        player = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackInfo trackinfo) {
        player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1584456977_9e78225ae2.endTrackInfoRequest(player);
        player.infoTitle = item.title;
        // With no tags (trackinfo null), artist, album and genre become empty strings, so
        // updateTrackInfoText gets no nulls from them.
        if (trackinfo != null) {
            player.infoArtist = trackinfo.artist;
            player.infoAlbum = trackinfo.album;
            player.infoGenre = trackinfo.genre;
        } else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
        }
        player.infoComment = "";
        player.infoPath = item.path;
        Audioplayer_1584456977_9e78225ae2.updateTrackInfoText(player);
        // infoUpdated is set before removeTrackInfoDialog and showDialog(2) run.
        player.infoUpdated = true;
        Audioplayer_1584456977_9e78225ae2.removeTrackInfoDialog(player);
        // The dialog is shown last, after updateTrackInfoText has run on the new values.
        player.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
