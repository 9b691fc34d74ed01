/*
 * Forwards a finished download for one item to the screen's onTrackLoaded, and records the message
 * carried by refused or failed status updates.
 */
package com.galrirex.musicals;

final class Audioplayer_1584445020_4dcb455eaa_TrackInfoDownloadListener implements Downloader.DownloadListener {

	final Audioplayer_1584445020_4dcb455eaa activity;
	final AudioItem item;

	Audioplayer_1584445020_4dcb455eaa_TrackInfoDownloadListener(Audioplayer_1584445020_4dcb455eaa activity, AudioItem audioItem) {

		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onDownloaded(final TrackInfo2 trackInfo) {

		Audioplayer_1584445020_4dcb455eaa.onTrackLoaded(activity, item, trackInfo);
	}

	@Override
	public final void onStatus(final String message, int messageId) {

		// Other status codes are ignored. A later refusal or failure overwrites lastErrorMessage,
		// and nothing here clears it.
		if (messageId == Downloader.STATUS_REFUSED) {
			activity.lastErrorMessage = message;
		} else if (messageId == Downloader.STATUS_FAILED) {
			activity.lastErrorMessage = message;
		}
	}
}
