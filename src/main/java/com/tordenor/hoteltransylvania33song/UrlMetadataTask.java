/*
 * doInBackground opens the first uri with a MediaMetadataRetriever, reads its tags through read,
 * and always releases the retriever. onPostExecute then passes the result to the listener; after a
 * runtime failure that result is null.
 */
package com.tordenor.hoteltransylvania33song;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track from its uri.
 */
class UrlMetadataTask extends MetadataFetchTask<String, TrackMetadata> {

    private final TrackListener listener;

    UrlMetadataTask(TrackListener listener) {
        this.listener = listener;
    }

    /**
     * extractMetadata returns null for an absent tag, which leaves the matching field null.
     */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return metadata;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Runs whether or not reading worked.
                retriever.release();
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
