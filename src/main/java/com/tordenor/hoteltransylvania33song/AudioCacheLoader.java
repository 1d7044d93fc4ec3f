/*
 * Loads a saved cache map in the background and reports the outcome as a local broadcast whose
 * action ends in LOADED, CANCELLED, FILE_NOT_FOUND or ERROR. The IntentService worker handles
 * intents one at a time. On success the map is registered with AudioCacheService.putCache before
 * the broadcast, so a receiver can fetch it at once through getCache.
 */
package com.tordenor.hoteltransylvania33song;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an audio cache file of the app's files folder and registers the map with
 * AudioCacheService.putCache before it broadcasts LOADED. MERGE_AND_DELETE is echoed in every
 * result.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.tordenor.hoteltransylvania33song.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    /**
     * Set from onDestroy on the main thread and read on the worker, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String result;
        // A missing or empty name counts as an error and is not looked up.
        if (filename == null || filename.length() == 0) {
            result = "ERROR";
        } else if (!getFileStreamPath(filename).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try (InputStream in = openFileInput(filename)) {
                AudioCacheMap map = AudioCacheMap.read(in);
                // A map read while the service is being destroyed is dropped rather than
                // registered.
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.putCache(filename, map);
                    result = "LOADED";
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // Every intent gets a broadcast, with the file name (possibly null) and the merge flag
        // echoed, so the receiver can tell which request ended.
        Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
