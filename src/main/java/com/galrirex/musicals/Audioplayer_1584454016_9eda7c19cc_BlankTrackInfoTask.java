/*
 * Runnable that fills the player's edit fields for one captured item without metadata, then opens
 * the track info dialog.
 */
package com.galrirex.musicals;

/**
 * Opens the edit dialog using only the item's title and description, with artist, album, genre and
 * comment cleared.
 */
final class Audioplayer_1584454016_9eda7c19cc_BlankTrackInfoTask
    implements Runnable
{

    Audioplayer_1584454016_9eda7c19cc_BlankTrackInfoTask(Audioplayer_1584454016_9eda7c19cc audioplayer, AudioItem audioItem)
    {
        outer = audioplayer;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1584454016_9eda7c19cc.endTrackInfoRequest(outer);
        // Runs before the fields are assigned, so the later updateTrackInfoText call sees only the
        // values set below.
        Audioplayer_1584454016_9eda7c19cc.removeTrackInfoDialog(outer);
        outer.editTitle = item.title;
        outer.editArtist = "";
        outer.editAlbum = "";
        outer.editGenre = "";
        outer.editComment = "";
        // Only title and description come from the item.
        outer.editDescription = item.description;
        Audioplayer_1584454016_9eda7c19cc.updateTrackInfoText(outer);
        // editing is set after the text update and just before the dialog is shown.
        outer.editing = true;
        outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }

    final Audioplayer_1584454016_9eda7c19cc outer;
    final AudioItem item;
}
