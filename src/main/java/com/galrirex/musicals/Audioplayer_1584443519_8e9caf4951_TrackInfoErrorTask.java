/*
 * Closes the fetching dialog and shows the unable_to_get_track_info toast for a long time.
 */
package com.galrirex.musicals;

import android.widget.Toast;

final class Audioplayer_1584443519_8e9caf4951_TrackInfoErrorTask implements Runnable {

    final /* synthetic */ Audioplayer_1584443519_8e9caf4951 outer;

    Audioplayer_1584443519_8e9caf4951_TrackInfoErrorTask(
            final Audioplayer_1584443519_8e9caf4951 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Removed, not just dismissed, so a later request's showDialog makes a fresh progress
        // dialog.
        outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Toast.makeText(outer,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
