/*
 * Handles a failed track info request: it closes the DIALOG_FETCHING_TRACK_INFO dialog and shows a
 * long toast saying the track info could not be fetched.
 */
package com.galrirex.musicals;

import android.widget.Toast;

final class Audioplayer_1584454800_c5342e9166_TrackInfoErrorTask implements Runnable {

    final Audioplayer_1584454800_c5342e9166 player;

    @Override
    public final void run() {
        player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1584454800_c5342e9166_TrackInfoErrorTask(Audioplayer_1584454800_c5342e9166 audioplayer) {
        player = audioplayer;
    }
}
