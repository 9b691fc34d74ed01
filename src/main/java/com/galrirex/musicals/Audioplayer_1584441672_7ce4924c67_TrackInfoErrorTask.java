/*
 * Runnable for a failed track info fetch: it removes the fetching dialog, then shows a long toast
 * with the unable-to-get-track-info message.
 */
package com.galrirex.musicals;

import android.widget.Toast;

final class Audioplayer_1584441672_7ce4924c67_TrackInfoErrorTask implements Runnable
{
    @Override
    public final void run()
    {
        outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        // The player's track fields stay unchanged.
        Toast.makeText(
            outer, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }

    Audioplayer_1584441672_7ce4924c67_TrackInfoErrorTask(Audioplayer_1584441672_7ce4924c67 audioplayer)
    {
        outer = audioplayer;
    }

    /**
     * The player whose dialog is removed, also used as the toast's context; fixed at construction.
     */
    final Audioplayer_1584441672_7ce4924c67 outer;
}
