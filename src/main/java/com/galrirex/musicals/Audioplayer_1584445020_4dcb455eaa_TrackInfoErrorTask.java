/*
 * Closes the fetching progress dialog and shows a long toast saying track info could not be
 * fetched. Both are UI calls, so this must run on the main thread.
 */
package com.galrirex.musicals;

import android.widget.Toast;

final class Audioplayer_1584445020_4dcb455eaa_TrackInfoErrorTask implements Runnable {

	final Audioplayer_1584445020_4dcb455eaa activity;

	Audioplayer_1584445020_4dcb455eaa_TrackInfoErrorTask(Audioplayer_1584445020_4dcb455eaa activity) {

		this.activity = activity;
	}

	@Override
	public final void run() {

		activity.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
