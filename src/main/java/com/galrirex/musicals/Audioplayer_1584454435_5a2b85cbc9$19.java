package com.galrirex.musicals;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast in place of the track info.
 */
final class Audioplayer_1584454435_5a2b85cbc9$19 implements Runnable {
	@Override
	public final void run() {
		outer.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer,
				R.string.unable_to_get_track_info, 1).show();
	}

	final Audioplayer_1584454435_5a2b85cbc9 outer;

	Audioplayer_1584454435_5a2b85cbc9$19(Audioplayer_1584454435_5a2b85cbc9 audioplayer) {
		this.outer = audioplayer;
	}
}
