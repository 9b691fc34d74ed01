/*
 * Hands the Downloader's result for one track to the activity, and keeps the message of a refused
 * or failed fetch.
 */
package com.galrirex.musicals;

final class Audioplayer_1584441302_d97dceda60_TrackInfoDownloadListener implements Downloader.DownloadListener {
	final Audioplayer_1584441302_d97dceda60 activity;
	final AudioItem item;

	Audioplayer_1584441302_d97dceda60_TrackInfoDownloadListener(Audioplayer_1584441302_d97dceda60 audioplayer, AudioItem audioitem) {
		activity = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onDownloaded(TrackInfo2 trackinfo2)
	{
		// onTrackFetched takes null as nothing fetched and posts its dialogs to the UI thread.
		Audioplayer_1584441302_d97dceda60.onTrackFetched(activity, item, trackinfo2);
	}

	@Override
	public final void onStatus(String message, int code)
	{
		if (code == Downloader.STATUS_REFUSED || code == Downloader.STATUS_FAILED)
		{
			activity.downloadError = message;
		}
	}
}
