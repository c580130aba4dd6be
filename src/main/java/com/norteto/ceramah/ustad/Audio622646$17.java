package com.norteto.ceramah.ustad;

final class Audio622646$17 implements TrackInfoListener {

    final Audio622646 owner;
    final AudioItem item;

    Audio622646$17(Audio622646 mainactivity, AudioItem audioitem) {
        owner = mainactivity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 opens with the freshly set info fields.
        owner.removeDialog(3);
        Audio622646.access$5300(owner);
        owner.infoTitle = item.title;
        // A null result still opens dialog 2. Artist, album and year become empty strings, never
        // null.
        if (trackinfo != null) {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoYear = trackinfo.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        Audio622646.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio622646.access$5500(owner);
        owner.showDialog(2);
    }
}
