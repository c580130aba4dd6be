package com.norteto.ceramah.ustad;

final class Audio622651$16 implements ShoutcastStatusLoader.LoadListener {

	Audio622651$16(Audio622651 a622651, AudioItem audioitem) {
        super();
        outer = a622651;
        item = audioitem;
    }

	@Override
	public final void onStatusLoaded(ShoutcastStatus status) {
		Audio622651.access$3300(outer, item, status);
	}

	/**
	 * Only result codes -3 and -1 record the URL in lastFailedUrl. Other codes leave it unchanged.
	 */
	@Override
	public final void onLoadResult(String s, int i) {
		if(i == -3 || i == -1)
			outer.lastFailedUrl = s;
	}

	final Audio622651 outer;
	final AudioItem item;
}
