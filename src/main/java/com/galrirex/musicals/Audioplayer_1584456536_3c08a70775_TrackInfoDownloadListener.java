/*
 * Links a Downloader to the screen for one item. A finished download goes to handleLoadedItem,
 * which calls onTrackFetched, and messages for a refused or failed download are kept in
 * errorMessage.
 */
package com.galrirex.musicals;

final class Audioplayer_1584456536_3c08a70775_TrackInfoDownloadListener implements Downloader.DownloadListener {

	final Audioplayer_1584456536_3c08a70775 player;
	final AudioItem item;

	Audioplayer_1584456536_3c08a70775_TrackInfoDownloadListener(Audioplayer_1584456536_3c08a70775 audioplayer, 
			AudioItem a_item) {
		player = audioplayer;
		item = a_item;
	}
	
	@Override
	public final void onDownloaded(TrackInfo2 infoItem) {
		player.handleLoadedItem(item, infoItem);
	}

	@Override
	public final void onStatus(String message, int code) {
		// the message is only kept for these two error codes
		if (code == Downloader.STATUS_REFUSED || code == Downloader.STATUS_FAILED) {
			// A later refusal or failure overwrites the message kept before.
			player.errorMessage = message;
		}

	}
}
