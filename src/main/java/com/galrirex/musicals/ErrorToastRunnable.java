/*
 * Closes the fetching-track-info dialog on outer and shows a long toast saying track info could
 * not be fetched. outer must be a Context for Toast.makeText.
 */
package com.galrirex.musicals;

import android.widget.Toast;

class ErrorToastRunnable implements Runnable {
    final Audioplayer_1584460230_86ad6839a8 outer;

    ErrorToastRunnable( final Audioplayer_1584460230_86ad6839a8 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
