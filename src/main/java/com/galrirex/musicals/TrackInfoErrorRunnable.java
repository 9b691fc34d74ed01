/*
 * Closes the fetching dialog and shows a long toast saying the track info could not be obtained.
 */
package com.galrirex.musicals;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1584445571_0e5fbdeaa3 owner;
	
	TrackInfoErrorRunnable(Audioplayer_1584445571_0e5fbdeaa3 audioplayer) {
		owner = audioplayer;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		// The owner serves as the Context for the toast.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
