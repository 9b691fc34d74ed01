/*
 * Download callback for one audio item: a finished download passes the item and result to the
 * owner's onTrackFetched, and a refused or failed status only stores the message on the owner.
 */
package com.galrirex.musicals;

final class TrackInfoDownloadListener implements Downloader.DownloadListener
{

	final Audioplayer owner;
	final AudioItem item;

	TrackInfoDownloadListener(Audioplayer audioplayer, AudioItem audioitem)
	{
		owner = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onDownloaded(TrackInfo2 trackinfo2)
	{
		Audioplayer.onTrackFetched(owner, item, trackinfo2);
	}

	@Override
	public final void onStatus(String message, int code)
	{
		if (code == Downloader.STATUS_REFUSED || code == Downloader.STATUS_FAILED)
		{
			owner.downloadMessage = message;
		}
	}
}
