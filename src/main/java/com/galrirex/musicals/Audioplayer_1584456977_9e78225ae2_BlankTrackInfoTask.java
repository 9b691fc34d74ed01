/*
 * Opens the track info dialog for an item when no metadata is used. Title and path come from the
 * item, and artist, album, genre and comment become empty strings. updateTrackInfoText runs on
 * these fields before infoUpdated is set and DIALOG_TRACK_INFO is shown.
 */
package com.galrirex.musicals;

final class Audioplayer_1584456977_9e78225ae2_BlankTrackInfoTask implements Runnable {

    final Audioplayer_1584456977_9e78225ae2 player;
    final AudioItem item;

    Audioplayer_1584456977_9e78225ae2_BlankTrackInfoTask(Audioplayer_1584456977_9e78225ae2 audioplayer, AudioItem audioitem) {
        player = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Same steps as the metadata callback with no track info, except that removeTrackInfoDialog runs
        // before the info fields are set.
        player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1584456977_9e78225ae2.endTrackInfoRequest(player);
        Audioplayer_1584456977_9e78225ae2.removeTrackInfoDialog(player);
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
        player.infoComment = "";
        player.infoPath = item.path;
        Audioplayer_1584456977_9e78225ae2.updateTrackInfoText(player);
        // infoUpdated is set only after the fields are refreshed, just before the dialog opens.
        player.infoUpdated = true;
        player.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
