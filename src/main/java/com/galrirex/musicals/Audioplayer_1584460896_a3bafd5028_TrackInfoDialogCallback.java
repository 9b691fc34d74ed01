/*
 * MetadataCallback for one AudioItem: it drops the fetching dialog and clears pending state, fills
 * outer's six fields from the item and the metadata, refreshes the view, sets ready, and only then
 * calls resetPlayer before showing the info dialog.
 */
package com.galrirex.musicals;

final class Audioplayer_1584460896_a3bafd5028_TrackInfoDialogCallback
    implements MetadataCallback
{
    final Audioplayer_1584460896_a3bafd5028 outer;
    final AudioItem item;

    Audioplayer_1584460896_a3bafd5028_TrackInfoDialogCallback(Audioplayer_1584460896_a3bafd5028 audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackInfo trackinfo)
    {
        outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1584460896_a3bafd5028.clearPendingState(outer);
        outer.title = item.title;
        // with no track info, artist, album and genre are cleared rather than kept from the
        // previous track; lyrics are always cleared
        if (trackinfo != null)
        {
            outer.artist = trackinfo.artist;
            outer.album = trackinfo.album;
            outer.genre = trackinfo.genre;
        } else
        {
            outer.artist = "";
            outer.album = "";
            outer.genre = "";
        }
        outer.lyrics = "";
        outer.path = item.path;
        // Called once path is set, so the view is built from this item's values alone.
        Audioplayer_1584460896_a3bafd5028.updateTrackView(outer);
        outer.ready = true;
        Audioplayer_1584460896_a3bafd5028.resetPlayer(outer);
        outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
