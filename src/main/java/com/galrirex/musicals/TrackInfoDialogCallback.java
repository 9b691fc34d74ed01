/*
 * Takes the metadata read for one track and moves it into the player's track-info fields, then
 * closes the fetching dialog and opens the track-info dialog from those fields.
 */
package com.galrirex.musicals;

final class TrackInfoDialogCallback
	implements MetadataCallback
{

	final Audioplayer owner;
	final AudioItem item;

	TrackInfoDialogCallback(Audioplayer audioplayer, AudioItem audioitem)
	{
		owner = audioplayer;
		item = audioitem;
	}

	/**
	 * A null trackinfo still opens dialog 2, with artist, album and genre blank. The comment is
	 * always blank.
	 */
	@Override
	public final void onMetadata(TrackInfo trackinfo)
	{
		owner.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Audioplayer.endTrackInfoRequest(owner);
		owner.infoTitle = item.title;
		if (trackinfo != null)
		{
			owner.infoArtist = trackinfo.artist;
			owner.infoAlbum = trackinfo.album;
			owner.infoGenre = trackinfo.genre;
		} else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoPath = item.path;
		Audioplayer.updateTrackInfoText(owner);
		// The text is updated and the ready flag set before the dialog is shown, so it opens with
		// this track's values.
		owner.trackInfoReady = true;
		Audioplayer.removeTrackInfoDialog(owner);
		owner.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}
}
