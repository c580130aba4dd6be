package com.norteto.ceramah.ustad;

import android.widget.Toast;

final class Audio622226$19 implements Runnable {

    final Audio622226 owner;

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio622226$19(Audio622226 mainactivity) {
        owner = mainactivity;
    }
}
