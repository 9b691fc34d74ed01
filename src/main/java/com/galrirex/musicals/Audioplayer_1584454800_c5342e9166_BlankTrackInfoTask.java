/*
 * Shows the track info dialog for an item when no metadata is used. The fetching dialog is closed
 * and the request is ended. Title and description come from the item, while artist, album, year
 * and comment become empty strings before DIALOG_TRACK_INFO opens.
 */
package com.galrirex.musicals;

final class Audioplayer_1584454800_c5342e9166_BlankTrackInfoTask implements Runnable {

    final Audioplayer_1584454800_c5342e9166 player;
    final AudioItem item;

    @Override
    public final void run() {
        player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1584454800_c5342e9166.endTrackInfoRequest(player);
        // removeTrackInfoDialog runs here before the fields are set, not after updateTrackInfoText
        // as in the metadata callback.
        Audioplayer_1584454800_c5342e9166.removeTrackInfoDialog(player);
        player.trackTitle = item.title;
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackYear = "";
        player.trackComment = "";
        player.trackDescription = item.description;
        Audioplayer_1584454800_c5342e9166.updateTrackInfoText(player);
        player.showTrackInfo = true;
        player.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }

    Audioplayer_1584454800_c5342e9166_BlankTrackInfoTask(Audioplayer_1584454800_c5342e9166 audioplayer, AudioItem audioitem) {
        player = audioplayer;
        item = audioitem;
    }
}
