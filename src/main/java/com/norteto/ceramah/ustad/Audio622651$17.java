package com.norteto.ceramah.ustad;

final class Audio622651$17 implements TrackInfoListener {

	Audio622651$17(Audio622651 a622651, AudioItem audioitem) {
        super();
        outer = a622651;
        item = audioitem;
    }

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		Audio622651.access$5300(outer);
		outer.trackInfoTitle = item.title;
		// Without track info, artist, album and year are blanked so values from an earlier track
		// do not carry over.
		if(trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoYear = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoArtist = "";
		}
		// Always cleared, since this listener has no stream data.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio622651.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio622651.access$5500(outer);
		outer.showDialog(2);
	}
	
    final Audio622651 outer;
    final AudioItem item;

}
