package com.norteto.ceramah.ustad;

final class Audio622226$18 implements Runnable {

    final Audio622226 owner;
    final AudioItem item;

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio622226.access$5300(owner);
        Audio622226.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio622226.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio622226$18(Audio622226 mainactivity, AudioItem audioitem) {
        owner = mainactivity;
        item = audioitem;
    }
}
