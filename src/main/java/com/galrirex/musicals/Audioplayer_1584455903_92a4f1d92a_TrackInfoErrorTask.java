/*
 * Runnable for the screen when track info can't be got: it removes the fetching dialog, then shows
 * a long toast saying so.
 */
package com.galrirex.musicals;

import android.widget.Toast;

final class Audioplayer_1584455903_92a4f1d92a_TrackInfoErrorTask implements Runnable {
	final Audioplayer_1584455903_92a4f1d92a outer;
	
	Audioplayer_1584455903_92a4f1d92a_TrackInfoErrorTask(Audioplayer_1584455903_92a4f1d92a activity) {
		outer = activity;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
