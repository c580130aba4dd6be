package com.norteto.ceramah.ustad;

final class Audio622646$18 implements Runnable {

    final Audio622646 owner;
    final AudioItem item;

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio622646.access$5300(owner);
        Audio622646.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        Audio622646.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio622646$18(Audio622646 mainactivity, AudioItem audioitem) {
        owner = mainactivity;
        item = audioitem;
    }
}
