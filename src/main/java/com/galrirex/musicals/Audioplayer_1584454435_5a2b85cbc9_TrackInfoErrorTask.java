/*
 * Closes the fetching progress dialog and shows a long toast saying track info could not be
 * fetched. These are UI calls, so this must run on the main thread.
 */
package com.galrirex.musicals;

import android.widget.Toast;

final class Audioplayer_1584454435_5a2b85cbc9_TrackInfoErrorTask implements Runnable {
	@Override
	public final void run() {
		outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Toast.makeText(outer,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audioplayer_1584454435_5a2b85cbc9 outer;

	Audioplayer_1584454435_5a2b85cbc9_TrackInfoErrorTask(Audioplayer_1584454435_5a2b85cbc9 audioplayer) {
		this.outer = audioplayer;
	}
}
