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
		owner.removeDialog(3);
		// 1 equals Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
