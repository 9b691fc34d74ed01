/*
 * Opens the track info dialog with only the item's title and path, without using any metadata.
 * Artist, album, genre and comment are set to empty strings.
 */
package com.galrirex.musicals;

final class Audioplayer_1584454435_5a2b85cbc9_BlankTrackInfoTask implements Runnable {

    @Override
    public final void run()
    {
        outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        // Here endTrackInfoRequest and removeTrackInfoDialog both run before the fields are
        // filled. The metadata callback, by contrast, calls removeTrackInfoDialog after the text
        // update.
        Audioplayer_1584454435_5a2b85cbc9.endTrackInfoRequest(outer);
        Audioplayer_1584454435_5a2b85cbc9.removeTrackInfoDialog(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackPath = item.path;
        Audioplayer_1584454435_5a2b85cbc9.updateTrackInfoText(outer);
        outer.trackInfoReady = true;
        outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }

    final Audioplayer_1584454435_5a2b85cbc9 outer;
    final AudioItem item;

    Audioplayer_1584454435_5a2b85cbc9_BlankTrackInfoTask(Audioplayer_1584454435_5a2b85cbc9 audioplayer, AudioItem audioitem)
    {
        this.outer = audioplayer;
        this.item = audioitem;
    }
}
