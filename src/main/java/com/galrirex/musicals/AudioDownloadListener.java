/*
 * Passes a downloaded track's info to the owner's trackInfoFetched for the item given at
 * construction, and records a status tag on the owner when a download is refused or fails.
 */
package com.galrirex.musicals;

final class AudioDownloadListener implements Downloader.DownloadListener {
	final Audioplayer_1584452946_494f5bbffe owner;
	final AudioItem item;

	AudioDownloadListener(
			Audioplayer_1584452946_494f5bbffe owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloaded(TrackInfo2 ti) {
		owner.trackInfoFetched(item, ti);
	}

	@Override
	public final void onStatus(String tag, int errorCode) {
		// Both refused and failed store the tag in failedDownloadTag; other status codes leave the
		// owner unchanged.
		switch (errorCode) {
			case Downloader.STATUS_REFUSED:
				owner.failedDownloadTag = tag;
			case Downloader.STATUS_FAILED:
				owner.failedDownloadTag = tag;
		}
	}
}
