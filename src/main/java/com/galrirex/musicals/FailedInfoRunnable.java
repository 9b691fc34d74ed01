/*
 * Closes the activity's fetching-track-info dialog and shows a long toast saying the track info
 * could not be obtained.
 */
package com.galrirex.musicals;

import android.widget.Toast;

final class FailedInfoRunnable implements Runnable {
    final Audioplayer_1584456193_964679396a activity;

    FailedInfoRunnable(Audioplayer_1584456193_964679396a activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
