/*
 * Passes downloaded track info for one item on to the owner and keeps the message from refused or
 * failed status reports as the owner's error message.
 */
package com.galrirex.musicals;

final class TrackResultListener implements Downloader.DownloadListener {
	final Audioplayer_1584445571_0e5fbdeaa3 owner;
	final AudioItem item;
	
	TrackResultListener(Audioplayer_1584445571_0e5fbdeaa3 audioplayer,
			AudioItem item) {
		owner = audioplayer;
		this.item = item;
	}

	@Override
	public final void onDownloaded(TrackInfo2 trackInfo) {
		// The item bound at construction goes along with the result, so the owner knows which
		// track it belongs to.
		owner.onTrackInfoDownloaded(item, trackInfo);
	}

	@Override
	public final void onStatus(String messageString, int messageCode) {
		// only codes -3 and -1 carry an error message to keep
		if ((messageCode == Downloader.STATUS_REFUSED)
				|| (messageCode == Downloader.STATUS_FAILED)) {
			owner.errorMessage = messageString;
		}
	}
}
