package com.norteto.ceramah.ustad;

final class Audio622226$17 implements TrackInfoListener {

    final Audio622226 owner;
    final AudioItem item;

    Audio622226$17(Audio622226 mainactivity, AudioItem audioitem) {
        owner = mainactivity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 opens with the freshly set track fields.
        owner.removeDialog(3);
        Audio622226.access$5300(owner);
        owner.trackInfoTitle = item.title;
        // A null result still opens dialog 2. Artist, album and year become empty strings, never
        // null.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio622226.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio622226.access$5500(owner);
        owner.showDialog(2);
    }
}
