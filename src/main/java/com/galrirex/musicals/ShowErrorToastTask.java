/*
 * A Runnable that, when run, closes the held activity's fetching dialog and shows a long toast
 * saying track info could not be obtained.
 */
package com.galrirex.musicals;

import android.widget.Toast;

final class ShowErrorToastTask implements Runnable
{
	final Audioplayer_1584455194_9d08671f63 outer;

	ShowErrorToastTask(Audioplayer_1584455194_9d08671f63 activity)
	{
		this.outer = activity;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
