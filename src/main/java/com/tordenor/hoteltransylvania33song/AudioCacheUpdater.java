/*
 * Applies one finished download to a cache file on the IntentService worker, then writes the file
 * back through AudioCacheSaver.save. The broadcast starts as ERROR and becomes SAVED or CANCELLED
 * only once the save succeeds, so an IO failure still reports the key. The shared cache
 * notification is shown from onCreate until onDestroy.
 */
package com.tordenor.hoteltransylvania33song;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * SET_DOWNLOADED records a finished download in a cache file that is not the service's current
 * one: the entry KEY is marked cached and downloaded in PATH's file, and the file is saved. The
 * map registered under that name is updated when there is one, otherwise the file is read.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.tordenor.hoteltransylvania33song.";
    private static final String EXTRA_KEY = PREFIX + "extra.KEY";
    private static final String EXTRA_PATH = PREFIX + "extra.PATH";
    private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast.ERROR");
        try {
            // A registered map is changed in place, so its holder sees the new entry and its
            // status listener hears DOWNLOADED.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // With no registered map and no file yet, a fresh map is started and saved as a
                // new file.
                map = new AudioCacheMap(null);
                if (getFileStreamPath(filename).exists()) {
                    try (InputStream in = openFileInput(filename)) {
                        map = AudioCacheMap.read(in);
                    }
                }
            }
            // Only the name is kept, so "/sdcard/x/abc_a.mp3" is stored as "abc_a.mp3";
            // AudioCacheMap.getPath joins it with its own directory.
            map.put(key, new File(path).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, map, filename);
            if (cancelled) {
                broadcast.setAction(PREFIX + "AudioCacheUpdater.broadcast.CANCELLED");
            } else {
                broadcast.setAction(PREFIX + "AudioCacheUpdater.broadcast.SAVED");
                // The path and the autoplay request travel on only with SAVED, so a receiver can
                // act on the file that is now on disk.
                broadcast.putExtra(EXTRA_PATH, path);
                broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
                broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
