package com.galrirex.musicals;

import android.widget.Toast;

final class Audioplayer_1584460896_a3bafd5028$19
    implements Runnable
{
    final Audioplayer_1584460896_a3bafd5028 outer;

    Audioplayer_1584460896_a3bafd5028$19(Audioplayer_1584460896_a3bafd5028 audioplayer)
    {
        outer = audioplayer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
