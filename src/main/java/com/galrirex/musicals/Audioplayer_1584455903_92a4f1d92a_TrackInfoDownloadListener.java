/*
 * Hands a downloaded result for one item to onTrackFetched, and keeps the message of refused or
 * failed status updates in trackInfoError.
 */
package com.galrirex.musicals;

final class Audioplayer_1584455903_92a4f1d92a_TrackInfoDownloadListener implements Downloader.DownloadListener {
	final Audioplayer_1584455903_92a4f1d92a outer;
	final AudioItem item;
	
	Audioplayer_1584455903_92a4f1d92a_TrackInfoDownloadListener(Audioplayer_1584455903_92a4f1d92a activity,
			AudioItem audioitem) {
		outer = activity;
		item = audioitem;
	}
	
	@Override
	public final void onDownloaded(TrackInfo2 trackinfo) {
		Audioplayer_1584455903_92a4f1d92a.onTrackFetched(outer, item, trackinfo);
	}
	
	@Override
	public final void onStatus(String message, int code) {
		// Any other code leaves trackInfoError as it was. A later matching update overwrites it.
		if (code == Downloader.STATUS_REFUSED || code == Downloader.STATUS_FAILED)
			outer.trackInfoError = message;
	}
}
