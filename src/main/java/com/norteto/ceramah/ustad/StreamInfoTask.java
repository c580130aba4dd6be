/*
 * Runs one tag lookup in the background and hands its TrackInfo, or null on failure, to the
 * listener given at construction once the task finishes.
 */
package com.norteto.ceramah.ustad;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads artist, album and year of a track file by its address: over HTTP(S) for a remote file,
 * otherwise as a local path. Delivers null when the tags cannot be read.
 */
class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    StreamInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        String url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            // The tags are copied into strings while building TrackInfo, before the finally block
            // releases the retriever.
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
