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
		this.outer.removeDialog(3);
		// The value 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
