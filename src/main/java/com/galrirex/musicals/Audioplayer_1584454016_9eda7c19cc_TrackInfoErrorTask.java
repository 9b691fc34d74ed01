/*
 * Dismisses the fetching progress dialog and shows a long toast saying the track info could not be
 * fetched. Both calls touch the UI, so this must be run on the main thread.
 */
package com.galrirex.musicals;

import android.widget.Toast;

final class Audioplayer_1584454016_9eda7c19cc_TrackInfoErrorTask
    implements Runnable
{

    Audioplayer_1584454016_9eda7c19cc_TrackInfoErrorTask(Audioplayer_1584454016_9eda7c19cc audioplayer)
    {
        outer = audioplayer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1584454016_9eda7c19cc outer;
}
