/*
 * Shows the track info dialog for an item without reading any tags. It removes the fetching dialog
 * and ends the request, blanks artist, album, genre and comment, and fills in only the item's own
 * title and description.
 */
package com.galrirex.musicals;

final class Audioplayer_1584456536_3c08a70775_BlankTrackInfoTask implements Runnable {
	
	final Audioplayer_1584456536_3c08a70775 player;
	final AudioItem item;

	Audioplayer_1584456536_3c08a70775_BlankTrackInfoTask(Audioplayer_1584456536_3c08a70775 audioplayer, 
			AudioItem a_item) {
		player = audioplayer;
		item = a_item;
	}
	
	@Override
	public final void run() {
		player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		player.hideProgress();
		player.resetPlayback();
		player.infoTitle = item.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoGenre = "";
		player.infoComment = "";
		player.infoDescription = item.description;
		player.refreshTrackFields();
		player.showingTrackInfo = true;
		player.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}
}
