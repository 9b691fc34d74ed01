/*
 * Runnable for one AudioItem that drops the fetching dialog, clears pending state through
 * clearPendingState and resetPlayer, sets outer's title and path from the item with the other four
 * fields blank, refreshes the view and shows the info dialog.
 */
package com.galrirex.musicals;

final class Audioplayer_1584460896_a3bafd5028_BlankTrackInfoTask
    implements Runnable
{
    final Audioplayer_1584460896_a3bafd5028 outer;
    final AudioItem item;

    Audioplayer_1584460896_a3bafd5028_BlankTrackInfoTask(Audioplayer_1584460896_a3bafd5028 audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1584460896_a3bafd5028.clearPendingState(outer);
        Audioplayer_1584460896_a3bafd5028.resetPlayer(outer);
        outer.title = item.title;
        outer.artist = "";
        outer.album = "";
        outer.genre = "";
        outer.lyrics = "";
        outer.path = item.path;
        Audioplayer_1584460896_a3bafd5028.updateTrackView(outer);
        outer.ready = true;
        outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
