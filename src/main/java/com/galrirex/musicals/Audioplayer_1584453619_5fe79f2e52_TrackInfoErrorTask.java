/*
 * Runnable for a failed track info fetch: it removes the fetching dialog, then shows a long toast
 * on the player, with no track field changes.
 */
package com.galrirex.musicals;

import android.widget.Toast;

final class Audioplayer_1584453619_5fe79f2e52_TrackInfoErrorTask
    implements Runnable
{

    Audioplayer_1584453619_5fe79f2e52_TrackInfoErrorTask(Audioplayer_1584453619_5fe79f2e52 player)
    {
        this.player = player;
    }

    @Override
    public final void run()
    {
        player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1584453619_5fe79f2e52 player;
}
