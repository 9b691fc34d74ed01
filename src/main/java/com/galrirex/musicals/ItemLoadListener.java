/*
 * Relays download results for one audio item to the player activity: a finished download is handed
 * to handleLoadedItem with the item, and a refused or failed status keeps its details.
 */
package com.galrirex.musicals;

final class ItemLoadListener implements Downloader.DownloadListener {

	private final Audioplayer_1584453411_e9eae67aff outer;
	private final AudioItem item;

	ItemLoadListener(Audioplayer_1584453411_e9eae67aff outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onDownloaded(TrackInfo2 loaded) {
		Audioplayer_1584453411_e9eae67aff.handleLoadedItem(this.outer, item, loaded);
	}

	@Override
	public final void onStatus(String details, int code) {
		// Remember the details for these result codes
		if (code == Downloader.STATUS_REFUSED || code == Downloader.STATUS_FAILED) {
			outer.errorMessage = details;
		}
	}

}
