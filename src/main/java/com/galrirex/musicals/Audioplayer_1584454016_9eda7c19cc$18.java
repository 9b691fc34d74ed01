package com.galrirex.musicals;

/**
 * Opens the edit dialog using only the item's title and description, with artist, album, genre and
 * comment cleared.
 */
final class Audioplayer_1584454016_9eda7c19cc$18
    implements Runnable
{

    Audioplayer_1584454016_9eda7c19cc$18(Audioplayer_1584454016_9eda7c19cc audioplayerbody, AudioItem audioItem)
    {
        this$0 = audioplayerbody;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1584454016_9eda7c19cc.endTrackInfoRequest(this$0);
        Audioplayer_1584454016_9eda7c19cc.removeTrackInfoDialog(this$0);
        this$0.editTitle = item.title;
        this$0.editArtist = "";
        this$0.editAlbum = "";
        this$0.editGenre = "";
        this$0.editComment = "";
        this$0.editDescription = item.description;
        Audioplayer_1584454016_9eda7c19cc.updateTrackInfoText(this$0);
        this$0.editing = true;
        this$0.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }

    final Audioplayer_1584454016_9eda7c19cc this$0;
    final AudioItem item;
}
