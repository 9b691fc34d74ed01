/*
 * Opens the track info dialog for an item without using any metadata. Only the title and
 * description come from the item, and artist, album, year and comment are set to empty strings.
 */
package com.galrirex.musicals;

final class Audioplayer_1584453619_5fe79f2e52_BlankTrackInfoTask
    implements Runnable
{

    Audioplayer_1584453619_5fe79f2e52_BlankTrackInfoTask(Audioplayer_1584453619_5fe79f2e52 player, AudioItem audiofile)
    {
        this.player = player;
        audioItem = audiofile;
    }

    @Override
    public final void run()
    {
        player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        // Both wrappers run before any field is set. In the metadata callback, by contrast,
        // prepareTrackInfoDialog is called only after the refresh.
        Audioplayer_1584453619_5fe79f2e52.stopTrackInfoLoading(player);
        Audioplayer_1584453619_5fe79f2e52.prepareTrackInfoDialog(player);
        player.trackTitle = audioItem.title;
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackYear = "";
        player.trackComment = "";
        player.trackDescription = audioItem.description;
        player.updateTrackInfo();
        // The flag is set before showDialog, so it is already true when the dialog opens.
        player.trackInfoReady = true;
        player.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }

    final Audioplayer_1584453619_5fe79f2e52 player;
    final AudioItem audioItem;
}
