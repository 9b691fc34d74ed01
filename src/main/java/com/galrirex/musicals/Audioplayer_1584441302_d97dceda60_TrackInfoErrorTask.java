/*
 * Ends a failed track info request: closes dialog 3 and shows the unable_to_get_track_info toast
 * for a long time.
 */
package com.galrirex.musicals;

import android.widget.Toast;

final class Audioplayer_1584441302_d97dceda60_TrackInfoErrorTask implements Runnable {

	final Audioplayer_1584441302_d97dceda60 activity;

	Audioplayer_1584441302_d97dceda60_TrackInfoErrorTask(Audioplayer_1584441302_d97dceda60 audioplayer)
	{
		activity = audioplayer;
	}

	@Override
	public final void run()
	{
		// removeDialog rather than dismiss, so the next request builds dialog 3 anew.
		activity.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
