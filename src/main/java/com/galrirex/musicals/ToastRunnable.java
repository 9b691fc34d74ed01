/*
 * Closes the fetching-track-info dialog and shows a long toast saying the track info could not be
 * got.
 */
package com.galrirex.musicals;

import android.widget.Toast;

final class ToastRunnable implements Runnable {
	
	private final Audioplayer_1584453411_e9eae67aff outer;

	ToastRunnable(Audioplayer_1584453411_e9eae67aff outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
