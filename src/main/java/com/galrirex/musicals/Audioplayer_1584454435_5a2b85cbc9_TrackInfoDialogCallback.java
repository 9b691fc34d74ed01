/*
 * Copies a metadata result for one item into the screen's track fields and opens the track info
 * dialog. The title and path always come from the item. Artist, album and genre come from the
 * result, and the comment is always blank.
 */
package com.galrirex.musicals;

final class Audioplayer_1584454435_5a2b85cbc9_TrackInfoDialogCallback implements MetadataCallback {

	@Override
	public final void onMetadata(TrackInfo trackinfo)
    {
        outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1584454435_5a2b85cbc9.endTrackInfoRequest(outer);
        outer.trackTitle = item.title;
        // When the result is null, the three tag fields are set to empty strings so values from an
        // earlier track do not remain.
        if (trackinfo != null)
        {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackGenre = trackinfo.genre;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackComment = "";
        outer.trackPath = item.path;
        Audioplayer_1584454435_5a2b85cbc9.updateTrackInfoText(outer);
        outer.trackInfoReady = true;
        // This runs only after the text is updated and trackInfoReady is true, and just before
        // showDialog.
        Audioplayer_1584454435_5a2b85cbc9.removeTrackInfoDialog(outer);
        outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }

    final Audioplayer_1584454435_5a2b85cbc9 outer;
    final AudioItem item;

    Audioplayer_1584454435_5a2b85cbc9_TrackInfoDialogCallback(Audioplayer_1584454435_5a2b85cbc9 audioplayer, AudioItem audioitem)
    {
        this.outer = audioplayer;
        this.item = audioitem;
    }
}
