package com.norteto.ceramah.ustad;

final class Audio622223$16
        implements RemoteInfoTask.LoadListener {

    @Override
    public void onLoaded(LoadResult result) {
        Audio622223.access$3300(owner, item, result);
    }

    @Override
    public void onError(String errorMessage, int errorCode) {
        // Only error codes -3 and -1 store the message on the owner. Other codes are dropped.
        if (errorCode == -3 || errorCode == -1)
            owner.loadErrorMessage = errorMessage;
    }

    Audio622223$16(Audio622223 activity, final AudioItem item) {
        owner = activity;
        this.item = item;
    }

    final Audio622223 owner;
    final AudioItem item;
}
