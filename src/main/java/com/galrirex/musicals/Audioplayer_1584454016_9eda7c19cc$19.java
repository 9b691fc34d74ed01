package com.galrirex.musicals;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audioplayer_1584454016_9eda7c19cc$19
    implements Runnable
{

    Audioplayer_1584454016_9eda7c19cc$19(Audioplayer_1584454016_9eda7c19cc audioplayerbody)
    {
        this$0 = audioplayerbody;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1584454016_9eda7c19cc this$0;
}
