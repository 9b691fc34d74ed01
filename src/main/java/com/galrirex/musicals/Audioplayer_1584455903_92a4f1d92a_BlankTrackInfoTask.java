/*
 * Opens the track info dialog for an item without using any metadata. The title and description
 * come from the item, and artist, album, genre and the extra field are set to empty strings.
 */
package com.galrirex.musicals;

final class Audioplayer_1584455903_92a4f1d92a_BlankTrackInfoTask implements Runnable {
	final Audioplayer_1584455903_92a4f1d92a outer;
	final AudioItem item;
	
	Audioplayer_1584455903_92a4f1d92a_BlankTrackInfoTask(Audioplayer_1584455903_92a4f1d92a activity,
			AudioItem audioitem) {
		outer = activity;
		item = audioitem;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Audioplayer_1584455903_92a4f1d92a.endTrackInfoRequest(outer);
		// Both cleanup calls run before any field is written.
		Audioplayer_1584455903_92a4f1d92a.removeTrackInfoDialog(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoExtra = "";
		outer.infoDescription = item.description;
		Audioplayer_1584455903_92a4f1d92a.updateTrackInfoText(outer);
		// The flag is set before showDialog, so it is already true when the dialog opens.
		outer.trackInfoRequested = true;
		outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}
}
