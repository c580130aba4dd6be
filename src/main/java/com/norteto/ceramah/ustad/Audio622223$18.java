package com.norteto.ceramah.ustad;

final class Audio622223$18
        implements Runnable {

    /**
     * Path without track details: only title and source come from the item, and the other info
     * fields are blanked before dialog 2 opens.
     */
    @Override
    public void run() {
        owner.removeDialog(3);
        Audio622223.access$5300(owner);
        Audio622223.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoSource = item.source;
        Audio622223.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio622223$18(Audio622223 activity, final AudioItem item) {
        owner = activity;
        this.item = item;
    }

    final Audio622223 owner;
    final AudioItem item;
}
