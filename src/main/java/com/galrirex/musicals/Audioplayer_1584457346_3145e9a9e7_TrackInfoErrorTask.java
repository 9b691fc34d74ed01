/*
 * Runnable run when a track's info can't be got: it removes the fetching dialog and shows a long
 * toast with the unable_to_get_track_info text.
 */
package com.galrirex.musicals;

import android.widget.Toast;

final class Audioplayer_1584457346_3145e9a9e7_TrackInfoErrorTask implements Runnable {

    final Audioplayer_1584457346_3145e9a9e7 activity;

    Audioplayer_1584457346_3145e9a9e7_TrackInfoErrorTask(Audioplayer_1584457346_3145e9a9e7 audioplayer) {
        this.activity = audioplayer;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
