package com.norteto.ceramah.ustad;

import android.widget.Toast;

final class Audio622651$19 implements Runnable {

	Audio622651$19(Audio622651 a622651) {
        super();
        outer = a622651;
    }

	@Override
	public final void run() {
		outer.removeDialog(3);
		// The flag 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
	
    final Audio622651 outer;

}
