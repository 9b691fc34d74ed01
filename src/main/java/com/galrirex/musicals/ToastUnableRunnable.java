/*
 * Closes the fetching-track-info dialog on the given player, then shows a long toast saying track
 * info could not be got.
 */
package com.galrirex.musicals;

import android.widget.Toast;

final class ToastUnableRunnable implements Runnable {
	
	final Audioplayer_1584456536_3c08a70775 player;

	ToastUnableRunnable(Audioplayer_1584456536_3c08a70775 audioplayer) {
		player = audioplayer;
	}
	
	@Override
	public final void run() {
		player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
	    Toast.makeText(player, R.string.unable_to_get_track_info,
	            Toast.LENGTH_LONG).show();
	}
}
