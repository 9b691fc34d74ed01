/*
 * Handles a metadata result by closing the fetching dialog, copying the title, location and the
 * artist, album and year from the result into the owner, and showing the track info dialog.
 */
package com.galrirex.musicals;

final class MetadataListener implements MetadataCallback {
	final Audioplayer_1584445571_0e5fbdeaa3 owner;
	final AudioItem item;
	
	MetadataListener(Audioplayer_1584445571_0e5fbdeaa3 audioplayer,
			AudioItem item) {
		owner = audioplayer;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackInfo trackInfo) {
		owner.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		owner.hideProgress();
		owner.infoTitle = item.title;
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";		
		}
		owner.infoComment = "";
		owner.infoLocation = item.path;
		// The fields are filled before updateTrackInfo and showDialog so that the dialog shows
		// them.
		owner.updateTrackInfo();
		owner.trackInfoShown = true;
		owner.resetProgress();
		owner.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}
}
