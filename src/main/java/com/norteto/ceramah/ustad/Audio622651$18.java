package com.norteto.ceramah.ustad;

final class Audio622651$18 implements Runnable {

	Audio622651$18(Audio622651 a622651, AudioItem audioitem) {
        super();
        outer = a622651;
        item = audioitem;
    }

	/**
	 * Same display sequence as the track-info listener, but with no metadata: only the title and
	 * description come from the item.
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio622651.access$5300(outer);
		Audio622651.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoYear = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoArtist = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio622651.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
    final Audio622651 outer;
    final AudioItem item;

}
