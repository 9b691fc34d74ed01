/*
 * Turns read tags into dialog 2: closes dialog 3, ends the request, copies artist, album and year
 * from the tags or blanks them when none came, then rebuilds the text and shows dialog 2.
 */
package com.galrirex.musicals;

final class Audioplayer_1584441672_7ce4924c67_TrackInfoDialogCallback implements MetadataCallback
{
    @Override
    public final void onMetadata(TrackInfo trackInfo)
    {
        outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1584441672_7ce4924c67.clearDialogState(outer);
        outer.title = item.title;
        // A null trackInfo still yields a dialog request, with blank tag fields.
        if (trackInfo != null)
        {
            outer.artist = trackInfo.artist;
            outer.album = trackInfo.album;
            outer.year = trackInfo.year;
        } else
        {
            outer.artist = "";
            outer.album = "";
            outer.year = "";
        }
        outer.comment = "";
        outer.url = item.path;
        Audioplayer_1584441672_7ce4924c67.updateTrackDisplay(outer);
        outer.metadataLoaded = true;
        // Removing dialog 2 just before showDialog makes it be built afresh rather than reused.
        Audioplayer_1584441672_7ce4924c67.prepareTrack(outer);
        outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }

    Audioplayer_1584441672_7ce4924c67_TrackInfoDialogCallback(Audioplayer_1584441672_7ce4924c67 audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }

    final Audioplayer_1584441672_7ce4924c67 outer;
    final AudioItem item;
}
