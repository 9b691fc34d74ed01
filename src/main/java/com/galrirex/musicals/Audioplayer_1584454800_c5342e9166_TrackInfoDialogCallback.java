/*
 * Turns the metadata lookup result for one item into the track info dialog. First the fetching
 * dialog is closed and the request is ended. Then the player's track fields are filled and
 * updateTrackInfoText runs on them. removeTrackInfoDialog and then showDialog(DIALOG_TRACK_INFO)
 * come last.
 */
package com.galrirex.musicals;

final class Audioplayer_1584454800_c5342e9166_TrackInfoDialogCallback implements MetadataCallback {

    final Audioplayer_1584454800_c5342e9166 player;
    final AudioItem item;

    @Override
    public final void onMetadata(TrackInfo trackinfo) {
        player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1584454800_c5342e9166.endTrackInfoRequest(player);
        player.trackTitle = item.title;
        // A null trackinfo sets artist, album and year to empty strings, so none of them keeps the
        // previous track's value, and the comment is cleared in both cases.
        if (trackinfo != null) {
            player.trackArtist = trackinfo.artist;
            player.trackAlbum = trackinfo.album;
            player.trackYear = trackinfo.year;
        } else {
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackYear = "";
        }
        player.trackComment = "";
        player.trackDescription = item.description;
        Audioplayer_1584454800_c5342e9166.updateTrackInfoText(player);
        // The flag is set before showDialog(2), so the dialog is built with track info enabled.
        player.showTrackInfo = true;
        Audioplayer_1584454800_c5342e9166.removeTrackInfoDialog(player);
        player.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }

    Audioplayer_1584454800_c5342e9166_TrackInfoDialogCallback(Audioplayer_1584454800_c5342e9166 audioplayer, AudioItem audioitem) {
        player = audioplayer;
        item = audioitem;
    }
}
