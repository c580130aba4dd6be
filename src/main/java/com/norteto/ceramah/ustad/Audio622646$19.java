package com.norteto.ceramah.ustad;

import android.widget.Toast;

final class Audio622646$19 implements Runnable {

    final Audio622646 owner;

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio622646$19(Audio622646 mainactivity) {
        owner = mainactivity;
    }
}
