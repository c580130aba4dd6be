package com.norteto.ceramah.ustad;

final class Audio622223$17
        implements TrackInfoListener {

    /**
     * All info fields are set before dialog 2 is shown, so it reads the new values. A null info
     * blanks artist, album and year instead of keeping an earlier track's values.
     */
    @Override
    public void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        Audio622223.access$5300(owner);
        owner.infoTitle = item.title;
        if (info != null) {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoYear = info.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoSource = item.source;
        Audio622223.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio622223.access$5500(owner);
        owner.showDialog(2);
    }

    Audio622223$17(Audio622223 activity, final AudioItem item) {
        owner = activity;
        this.item = item;
    }

    final Audio622223 owner;
    final AudioItem item;
}
