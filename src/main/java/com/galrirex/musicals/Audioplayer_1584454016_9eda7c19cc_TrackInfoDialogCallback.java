/*
 * Fills the screen's edit fields for one item from a metadata result, then opens the track info
 * dialog. The title and description come from the item. Artist, album and genre come from the
 * result, and the comment starts empty.
 */
package com.galrirex.musicals;

final class Audioplayer_1584454016_9eda7c19cc_TrackInfoDialogCallback
    implements MetadataCallback
{

    Audioplayer_1584454016_9eda7c19cc_TrackInfoDialogCallback(Audioplayer_1584454016_9eda7c19cc audioplayer, AudioItem audioItem)
    {
        outer = audioplayer;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackInfo trackInfo)
    {
        outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1584454016_9eda7c19cc.endTrackInfoRequest(outer);
        outer.editTitle = item.title;
        // A null result blanks the three tag fields rather than leaving the values of an earlier
        // track.
        if (trackInfo != null)
        {
            outer.editArtist = trackInfo.artist;
            outer.editAlbum = trackInfo.album;
            outer.editGenre = trackInfo.genre;
        } else
        {
            outer.editArtist = "";
            outer.editAlbum = "";
            outer.editGenre = "";
        }
        outer.editComment = "";
        outer.editDescription = item.description;
        Audioplayer_1584454016_9eda7c19cc.updateTrackInfoText(outer);
        // editing is set before removeTrackInfoDialog and showDialog run, so it is already true
        // when the dialog opens.
        outer.editing = true;
        Audioplayer_1584454016_9eda7c19cc.removeTrackInfoDialog(outer);
        outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }

    final Audioplayer_1584454016_9eda7c19cc outer;
    final AudioItem item;
}
