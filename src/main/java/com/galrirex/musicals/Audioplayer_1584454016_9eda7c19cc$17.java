package com.galrirex.musicals;

/**
 * Runs once track metadata arrives. It closes dialog 3, fills the edit fields from the item and
 * trackInfo, then opens dialog 2 with editing set.
 */
final class Audioplayer_1584454016_9eda7c19cc$17
    implements MetadataCallback
{

    Audioplayer_1584454016_9eda7c19cc$17(Audioplayer_1584454016_9eda7c19cc audioplayerbody, AudioItem audioItem)
    {
        this$0 = audioplayerbody;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackInfo trackInfo)
    {
        this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1584454016_9eda7c19cc.endTrackInfoRequest(this$0);
        this$0.editTitle = item.title;
        // A null trackInfo gives empty strings instead of nulls, and the comment field is always
        // cleared.
        if (trackInfo != null)
        {
            this$0.editArtist = trackInfo.artist;
            this$0.editAlbum = trackInfo.album;
            this$0.editGenre = trackInfo.genre;
        } else
        {
            this$0.editArtist = "";
            this$0.editAlbum = "";
            this$0.editGenre = "";
        }
        this$0.editComment = "";
        this$0.editDescription = item.description;
        Audioplayer_1584454016_9eda7c19cc.updateTrackInfoText(this$0);
        this$0.editing = true;
        Audioplayer_1584454016_9eda7c19cc.removeTrackInfoDialog(this$0);
        this$0.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }

    final Audioplayer_1584454016_9eda7c19cc this$0;
    final AudioItem item;
}
