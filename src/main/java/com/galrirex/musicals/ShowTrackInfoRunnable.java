/*
 * Closes the fetching dialog and shows the track info dialog with only the item's title and path,
 * leaving every other field blank.
 */
package com.galrirex.musicals;

final class ShowTrackInfoRunnable implements Runnable {
	final Audioplayer_1584445571_0e5fbdeaa3 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audioplayer_1584445571_0e5fbdeaa3 audioplayer,
			AudioItem item) {
		owner = audioplayer;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		owner.hideProgress();
		owner.resetProgress();
		// Title and location come from the item; every field is set before updateTrackInfo.
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoLocation = item.path;
		owner.updateTrackInfo();
		owner.trackInfoShown = true;
		owner.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}
}
