/*
 * A download listener bound to one activity and one audio item. A finished download passes its
 * track info and the item to the activity's handleTrackInfo.
 */
package com.galrirex.musicals;

final class TrackDownloadListener implements Downloader.DownloadListener
{
	final Audioplayer_1584455194_9d08671f63 outer;
	final AudioItem item;

	TrackDownloadListener(Audioplayer_1584455194_9d08671f63 activity, AudioItem item)
	{
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onDownloaded(TrackInfo2 trackInfo)
	{
		Audioplayer_1584455194_9d08671f63.handleTrackInfo(this.outer, this.item, trackInfo);
	}

	@Override
	public final void onStatus(String reason, int code)
	{
		// Only refused or failed codes record their reason; any other code leaves the activity's
		// previous failureReason in place.
		if ((code == Downloader.STATUS_REFUSED) || (code == Downloader.STATUS_FAILED))
			this.outer.failureReason = reason;
	}
}
