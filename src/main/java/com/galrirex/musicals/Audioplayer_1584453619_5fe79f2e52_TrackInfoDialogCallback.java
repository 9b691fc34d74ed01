/*
 * Copies a metadata result for one item into the screen's track fields and opens the track info
 * dialog. The title and description always come from the item. Artist, album and year come from
 * the result, and the comment is always blank.
 */
package com.galrirex.musicals;

final class Audioplayer_1584453619_5fe79f2e52_TrackInfoDialogCallback
    implements MetadataCallback
{

    Audioplayer_1584453619_5fe79f2e52_TrackInfoDialogCallback(Audioplayer_1584453619_5fe79f2e52 player, AudioItem audiofile)
    {
        this.player = player;
        audioItem = audiofile;
    }

    @Override
    public final void onMetadata(TrackInfo trackinfo)
    {
        player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1584453619_5fe79f2e52.stopTrackInfoLoading(player);
        player.trackTitle = audioItem.title;
        // With a null result, the three tag fields become empty strings, so values from an earlier
        // track do not remain.
        if (trackinfo != null)
        {
            player.trackArtist = trackinfo.artist;
            player.trackAlbum = trackinfo.album;
            player.trackYear = trackinfo.year;
        } else
        {
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackYear = "";
        }
        player.trackComment = "";
        player.trackDescription = audioItem.description;
        player.updateTrackInfo();
        player.trackInfoReady = true;
        // prepareTrackInfoDialog delegates to removeTrackInfoDialog. It runs only after the fields
        // are refreshed and the ready flag is set.
        Audioplayer_1584453619_5fe79f2e52.prepareTrackInfoDialog(player);
        player.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }

    final Audioplayer_1584453619_5fe79f2e52 player;
    final AudioItem audioItem;
}
