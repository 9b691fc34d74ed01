/*
 * Fills the player's track fields from fetched metadata for one item. The fetching dialog is
 * removed first, then playback is stopped and the track-info dialog is shown.
 */
package com.galrirex.musicals;

final class TrackInfoCallback implements MetadataCallback  {

	private final Audioplayer_1584453411_e9eae67aff outer;
	private final AudioItem item;

	TrackInfoCallback(Audioplayer_1584453411_e9eae67aff outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackInfo trackInfo) {
		outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Audioplayer_1584453411_e9eae67aff.hideLoadingState(outer);
		outer.itemTitle = item.title;
		// A null result is treated as empty: title, artist and album become empty strings rather
		// than null.
		if (trackInfo != null) {
			outer.trackTitle = trackInfo.title;
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
		} else {
			outer.trackTitle = ""; //$NON-NLS-1$
			outer.trackArtist = ""; //$NON-NLS-1$
			outer.trackAlbum = ""; //$NON-NLS-1$
		}
		// Genre is blanked in both cases.
		outer.trackGenre = ""; //$NON-NLS-1$
		outer.itemUrl = item.path;
		Audioplayer_1584453411_e9eae67aff.refreshTrackFields(outer);
		outer.hasMetadata = true;
		Audioplayer_1584453411_e9eae67aff.stopPlayback(outer);
		outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}

}
