/*
 * Runnable that takes down outer's fetching dialog and shows a long toast with
 * unable_to_get_track_info in its place; no info dialog is opened and outer's fields stay as they
 * were.
 */
package com.galrirex.musicals;

import android.widget.Toast;

final class Audioplayer_1584460896_a3bafd5028_TrackInfoErrorTask
    implements Runnable
{
    final Audioplayer_1584460896_a3bafd5028 outer;

    Audioplayer_1584460896_a3bafd5028_TrackInfoErrorTask(Audioplayer_1584460896_a3bafd5028 audioplayer)
    {
        outer = audioplayer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
