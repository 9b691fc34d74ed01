/*
 * Runnable that removes the owner's fetching-track-info dialog and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.galrirex.musicals;

import android.widget.Toast;

final class TrackInfoErrorTask
	implements Runnable
{

	final Audioplayer owner;

	TrackInfoErrorTask(Audioplayer audioplayer)
	{
		owner = audioplayer;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
