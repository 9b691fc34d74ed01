/*
 * Takes the tags read for one item and shows them in the track info dialog, after it removes the
 * fetching dialog and ends the request.
 */
package com.galrirex.musicals;

final class Audioplayer_1584456536_3c08a70775_TrackInfoDialogCallback implements MetadataCallback {
	
	final Audioplayer_1584456536_3c08a70775 player;
	final AudioItem item;

	Audioplayer_1584456536_3c08a70775_TrackInfoDialogCallback(Audioplayer_1584456536_3c08a70775 audioplayer, 
			AudioItem a_item) {
		player = audioplayer;
		item = a_item;
	}
	
	@Override
	public final void onMetadata(TrackInfo trackInfo) {
		player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		player.hideProgress();
		player.infoTitle = item.title;
		// A null trackInfo leaves artist, album and genre as empty strings. The title always comes
		// from the item, not from the tag.
		if (trackInfo != null) {
		    player.infoArtist = trackInfo.artist;
		    player.infoAlbum = trackInfo.album;
		    player.infoGenre = trackInfo.genre;
		} else {
		    player.infoArtist = "";
		    player.infoAlbum = "";
		    player.infoGenre = "";
		}
		player.infoComment = "";
		player.infoDescription = item.description;
		player.refreshTrackFields();
		player.showingTrackInfo = true;
		player.resetPlayback();
		player.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}
}
