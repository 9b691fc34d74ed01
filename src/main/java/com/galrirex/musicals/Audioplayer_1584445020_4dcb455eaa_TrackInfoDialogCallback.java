/*
 * Copies a metadata result for one audio item onto the player screen and replaces the fetching
 * progress dialog with the track info dialog. The title and location come from the item. Artist,
 * album and genre come from the result, and the comment is always blank. Every field is set before
 * showDialog is called.
 */
package com.galrirex.musicals;

final class Audioplayer_1584445020_4dcb455eaa_TrackInfoDialogCallback implements MetadataCallback {

	final Audioplayer_1584445020_4dcb455eaa activity;
	final AudioItem item;

	Audioplayer_1584445020_4dcb455eaa_TrackInfoDialogCallback(Audioplayer_1584445020_4dcb455eaa activity, AudioItem audioItem) {

		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onMetadata(final TrackInfo trackInfo) {

		activity.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Audioplayer_1584445020_4dcb455eaa.clearTrackInfo(activity);
		activity.infoTitle = item.title;
		// A null result still opens the dialog. The three tag fields become empty strings, so no
		// values from an earlier track stay on the screen.
		if (trackInfo != null) {
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoGenre = trackInfo.genre;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		activity.infoComment = "";
		activity.infoLocation = item.path;
		Audioplayer_1584445020_4dcb455eaa.updateTrackInfo(activity);
		activity.showingTrackInfo = true;
		Audioplayer_1584445020_4dcb455eaa.resetPlayer(activity);
		activity.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}
}
