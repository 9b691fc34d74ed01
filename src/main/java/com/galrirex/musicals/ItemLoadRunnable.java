/*
 * Shows the track-info dialog for one item without fetched metadata. The fetching dialog is
 * removed and playback stopped, then title and path come from the item.
 */
package com.galrirex.musicals;

final class ItemLoadRunnable implements Runnable {
	
	private final Audioplayer_1584453411_e9eae67aff outer;
	private final AudioItem item;

	ItemLoadRunnable(Audioplayer_1584453411_e9eae67aff outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Audioplayer_1584453411_e9eae67aff.hideLoadingState(outer);
		Audioplayer_1584453411_e9eae67aff.stopPlayback(outer);
		outer.itemTitle = item.title;
		// Blanking these stops an earlier item's track details from showing in the dialog.
		outer.trackTitle = ""; //$NON-NLS-1$
		outer.trackArtist = ""; //$NON-NLS-1$
		outer.trackAlbum = ""; //$NON-NLS-1$
		outer.trackGenre = ""; //$NON-NLS-1$
		outer.itemUrl = item.path;
		Audioplayer_1584453411_e9eae67aff.refreshTrackFields(outer);
		outer.hasMetadata = true;
		outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}

}
