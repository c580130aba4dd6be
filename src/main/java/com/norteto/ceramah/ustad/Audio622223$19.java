package com.norteto.ceramah.ustad;

import android.widget.Toast;

final class Audio622223$19
        implements Runnable {

    @Override
    public void run() {
        owner.removeDialog(3);
        // Closes dialog 3 and reports the failure with a long toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    Audio622223$19(Audio622223 activity) {
        owner = activity;
    }

    final Audio622223 owner;
}
