/*
 * Reads the tags of one asset file in the background and hands the result, or null on failure, to
 * a TrackListener. Only the first descriptor passed to execute is used, and it is closed here, so
 * the caller must not reuse it.
 */
package com.tordenor.hoteltransylvania33song;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track's file.
 */
class AssetMetadataTask extends MetadataFetchTask<AssetFileDescriptor, TrackMetadata> {

    private final TrackListener listener;

    AssetMetadataTask(TrackListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length select the asset's bytes within the file that the descriptor
            // points into.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return UrlMetadataTask.read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on both the success and the failure path, so the retriever and descriptor are
            // freed in either case.
            try {
                retriever.release();
                files[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        listener.onTrackLoaded(result);
    }
}
