/*
 * Saves a registered cache map to the app's files folder on the IntentService worker and reports
 * SAVED, CANCELLED or ERROR through a local broadcast that carries the file name. The static save
 * and startForeground are shared with AudioCacheUpdater, which writes files the same way and shows
 * the same notification.
 */
package com.tordenor.hoteltransylvania33song;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file of the app's
 * files folder. It is started as a foreground service, so it shows the cache's notification while
 * it runs.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.tordenor.hoteltransylvania33song.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification that the cache's helper services show while they work.
     */
    static void startForeground(android.app.Service service) {
        // Every helper service uses the same id and the "audio_cache" channel, so they update one
        // notification rather than adding more.
        service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    /**
     * Writes map to filename through a temporary file, so a failed write leaves the old file.
     */
    static void save(Context context, AudioCacheMap map, String filename) throws IOException {
        File file = context.getFileStreamPath(filename);
        // The temp file sits beside the target: "cache.dat" is first written as "cache.dat.tmp".
        File temp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            map.write(out);
        }
        // The new content takes the real name only after it is fully written, and a failed rename
        // removes the temp copy.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        // Removes the notification shown since onCreate.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Only a map registered under that name can be saved; without one the result is ERROR and
        // the file is left untouched.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                save(this, map, filename);
                // CANCELLED still means the file was written; it only tells that the service was
                // being destroyed.
                result = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
