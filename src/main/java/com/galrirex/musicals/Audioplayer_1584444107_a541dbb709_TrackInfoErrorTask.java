/*
 * Runnable for a failed track info fetch: it shows a long toast on the player after removing the
 * fetching dialog.
 */
package com.galrirex.musicals;

import android.widget.Toast;

    /**
     * Removes dialog 3 when track info cannot be obtained.
     */
    final class Audioplayer_1584444107_a541dbb709_TrackInfoErrorTask
        implements Runnable {

        @Override
        public final void run() {
            outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        Audioplayer_1584444107_a541dbb709_TrackInfoErrorTask(Audioplayer_1584444107_a541dbb709 audioplayer) {
            outer = audioplayer;
        }
    

    /**
     * The player, used both to remove the dialog and as the toast's context.
     */
    final Audioplayer_1584444107_a541dbb709 outer;
}
