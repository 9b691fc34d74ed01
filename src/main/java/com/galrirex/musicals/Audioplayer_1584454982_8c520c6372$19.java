package com.galrirex.musicals;

import android.widget.Toast;

final class Audioplayer_1584454982_8c520c6372$19
  implements Runnable
{
  final Audioplayer_1584454982_8c520c6372 this$0;

  Audioplayer_1584454982_8c520c6372$19(Audioplayer_1584454982_8c520c6372 activity)
  {
    this$0 = activity;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
