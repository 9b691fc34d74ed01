package com.galrirex.musicals;

import android.widget.Toast;

final class Audioplayer_1584445901_dc35209359$19 implements Runnable {

    final Audioplayer_1584445901_dc35209359 this$0;

    Audioplayer_1584445901_dc35209359$19(Audioplayer_1584445901_dc35209359 _this) {
        this$0 = _this;
    }

    @Override
    public final void run() {
        // Only dismisses dialog 3 and informs the user. infoReady and the track fields are left
        // unchanged.
        this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Toast.makeText(this$0, R.string.unable_to_get_track_info,Toast.LENGTH_LONG)
                .show();
    }
}
