package com.norteto.ceramah.ustad;

final class Audio622646$16 implements RemoteInfoTask.LoadListener {

    final Audio622646 owner;
    final AudioItem item;

    Audio622646$16(Audio622646 mainactivity, AudioItem audioitem) {
        owner = mainactivity;
        item = audioitem;
    }

    @Override
    public final void onError(String error_text, int i) {
        // Only error codes -3 and -1 keep the error text in lastBadHtml. Every other code is
        // dropped.
        if (i == -3 || i == -1) {
            owner.lastBadHtml = error_text;
        }
    }

    @Override
    public final void onLoaded(LoadResult loadresult) {
        Audio622646.access$3300(owner, item, loadresult);
    }
}
