/*
 * Fills the variant's info fields with blanks for a track, keeping its title and path, and asks
 * for dialog 2 once dialog 3 is closed and the old dialog 2 dropped.
 */
package com.galrirex.musicals;

final class Audioplayer_1584441672_7ce4924c67_BlankTrackInfoTask implements Runnable
{
    @Override
    public final void run()
    {
        outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1584441672_7ce4924c67.clearDialogState(outer);
        // prepareTrack removes dialog 2 here, before the fields change, so showDialog below builds
        // it anew.
        Audioplayer_1584441672_7ce4924c67.prepareTrack(outer);
        outer.title = item.title;
        outer.artist = "";
        outer.album = "";
        outer.year = "";
        outer.comment = "";
        outer.url = item.path;
        Audioplayer_1584441672_7ce4924c67.updateTrackDisplay(outer);
        outer.metadataLoaded = true;
        outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }

    Audioplayer_1584441672_7ce4924c67_BlankTrackInfoTask(Audioplayer_1584441672_7ce4924c67 audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }

    final Audioplayer_1584441672_7ce4924c67 outer;
    final AudioItem item;
}
