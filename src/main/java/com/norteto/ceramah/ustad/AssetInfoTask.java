/*
 * Reads the tags with a MediaMetadataRetriever in doInBackground and passes the result, or null,
 * to the listener from onPostExecute.
 */
package com.norteto.ceramah.ustad;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads artist, album and year of a track packed in the app's assets, from the descriptor the
 * screen opened with getAssets().openFd(). Delivers null when the tags cannot be read. The
 * descriptor is closed when done.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is used; any extra arguments are ignored.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and failure alike, so the retriever and the descriptor are both
            // released even when reading fails. TrackInfo is built before this block runs.
            TrackInfo.release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
