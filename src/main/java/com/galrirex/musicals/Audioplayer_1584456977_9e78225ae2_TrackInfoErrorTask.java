/*
 * Runnable bound to one Audioplayer_1584456977_9e78225ae2 that drops the fetching dialog and shows
 * a long toast with the unable_to_get_track_info string, using the player as the toast's Context.
 */
package com.galrirex.musicals;

import android.widget.Toast;

final class Audioplayer_1584456977_9e78225ae2_TrackInfoErrorTask implements Runnable {

    final Audioplayer_1584456977_9e78225ae2 player;

    Audioplayer_1584456977_9e78225ae2_TrackInfoErrorTask(Audioplayer_1584456977_9e78225ae2 audioplayer) {
        player = audioplayer;
    }

    @Override
    public final void run() {
        // Removes dialog 3 without showing dialog 2.
        player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
