/*
 * Runnable that closes the owner's fetching-track-info dialog and then shows a long toast saying
 * the track info could not be obtained.
 */
package com.galrirex.musicals;

import android.widget.Toast;

final class AudioErrorRunnable implements Runnable {
		final Audioplayer_1584452946_494f5bbffe owner;
		AudioErrorRunnable(Audioplayer_1584452946_494f5bbffe owner) {
			this.owner = owner;
		}
	    @Override
	    public final void run() {
	    	owner.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
	    	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }
	}
