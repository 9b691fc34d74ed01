package com.galrirex.musicals;

import android.widget.Toast;

final class Audioplayer_1584441672_7ce4924c67$19 implements Runnable
{
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. The player's track fields stay unchanged.
        Toast.makeText(
            outer, R.string.unable_to_get_track_info,
            1).show();
    }

    Audioplayer_1584441672_7ce4924c67$19(Audioplayer_1584441672_7ce4924c67 forthesakeoflongnames)
    {
        outer = forthesakeoflongnames;
    }

    final Audioplayer_1584441672_7ce4924c67 outer;
}
