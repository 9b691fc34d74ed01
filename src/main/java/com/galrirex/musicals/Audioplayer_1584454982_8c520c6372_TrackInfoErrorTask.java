/*
 * Runs when track info cannot be fetched: it closes the fetching dialog and shows a long toast
 * with the unable_to_get_track_info string, without touching any track field.
 */
package com.galrirex.musicals;

import android.widget.Toast;

final class Audioplayer_1584454982_8c520c6372_TrackInfoErrorTask
  implements Runnable
{
  final Audioplayer_1584454982_8c520c6372 outer;

  Audioplayer_1584454982_8c520c6372_TrackInfoErrorTask(Audioplayer_1584454982_8c520c6372 activity)
  {
    outer = activity;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
    // Dialog 3 is removed first.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
