/*
 * Runnable that shows track info with only the item's title and path known: it removes the
 * fetching dialog, calls the owner's request-ending and dialog-removal helpers, clears the other
 * fields, then shows the track-info dialog.
 */
package com.galrirex.musicals;

final class BlankTrackInfoTask
	implements Runnable
{

	final Audioplayer owner;
	final AudioItem item;

	BlankTrackInfoTask(Audioplayer audioplayer, AudioItem audioitem)
	{
		owner = audioplayer;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Audioplayer.endTrackInfoRequest(owner);
		Audioplayer.removeTrackInfoDialog(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoPath = item.path;
		Audioplayer.updateTrackInfoText(owner);
		// Set after the text is rebuilt and before the dialog is shown.
		owner.trackInfoReady = true;
		owner.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}
}
