/*
 * Callback that turns fetched metadata into the owner's track fields for one item, then marks the
 * track ready, initializes the player and opens the track-info dialog.
 */
package com.galrirex.musicals;

final class AudioMetadataCallback implements MetadataCallback {
	final Audioplayer_1584452946_494f5bbffe owner;
	final AudioItem item;

	AudioMetadataCallback(Audioplayer_1584452946_494f5bbffe owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackInfo md) {
		owner.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		owner.resetTrackPositionVariables();
		owner.trackTitle = item.title;
		// A null result still completes the flow: artist, album and year become empty strings
		// instead of keeping the previous track's values.
		if (md != null) {
			owner.trackArtist = md.artist;
			owner.trackAlbum = md.album;
			owner.trackYear = md.year;
		}
		else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackComment = "";
		owner.trackSource = item.path;
		owner.updateTrackInfo();
		// trackReady is set before initializePlayer is called.
		owner.trackReady = true;
		owner.initializePlayer();
		owner.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}

}
