/*
 * Shows dialog 2 for a track with blank tags: closes dialog 3, ends the request, drops the old
 * dialog 2, keeps the item's title and path, rebuilds the text and asks for dialog 2.
 */
package com.galrirex.musicals;

final class Audioplayer_1584445020_4dcb455eaa_BlankTrackInfoTask implements Runnable {

	final Audioplayer_1584445020_4dcb455eaa activity;
	final AudioItem item;

	Audioplayer_1584445020_4dcb455eaa_BlankTrackInfoTask(Audioplayer_1584445020_4dcb455eaa activity, AudioItem audioItem) {

		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {

		activity.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Audioplayer_1584445020_4dcb455eaa.clearTrackInfo(activity);
		// resetPlayer only removes dialog 2, so showDialog below builds it anew.
		Audioplayer_1584445020_4dcb455eaa.resetPlayer(activity);
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoLocation = item.path;
		Audioplayer_1584445020_4dcb455eaa.updateTrackInfo(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}
}
