package com.galrirex.musicals;

import android.widget.Toast;

final class Audioplayer_1584454800_c5342e9166$19 implements Runnable {

    final Audioplayer_1584454800_c5342e9166 player;

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1584454800_c5342e9166$19(Audioplayer_1584454800_c5342e9166 audioplayer_1584454800_c5342e9166) {
        player = audioplayer_1584454800_c5342e9166;
    }
}
