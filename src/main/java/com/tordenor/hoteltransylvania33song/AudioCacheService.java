/*
 * Keeps an in-memory map from audio source URIs to cached files and drives four helper services by
 * intent. FileDownloader fetches a file, AudioCacheSaver and AudioCacheLoader write and read a
 * named cache file, and AudioCacheUpdater records a download into a cache file that is not the
 * current one. Their results return as local broadcasts to four inner receivers, which update the
 * current AudioCacheMap and re-announce events as AudioCache.broadcast intents. A static registry,
 * keyed by cache file name, holds the maps shared by setCurrent, saveCache and the loader
 * receiver. A pending-URI set and a download counter keep the service in the foreground while
 * downloads run, and the map is written back only when a status change is newer than the last
 * confirmed save.
 */
package com.tordenor.hoteltransylvania33song;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onCreate registers the four receivers and onDestroy unregisters them and saves pending changes,
 * so the receivers only run between those two calls.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Assigned in onCreate, and every send helper and receiver goes through it, so nothing may
     * broadcast before onCreate has run.
     */
    LocalBroadcastManager broadcastManager;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Goes up once per download that reaches startForeground and down when a pending download
     * finishes, is cancelled or fails. It is clamped at zero. For example, two downloads give 2,
     * and the first DOWNLOADED leaves 1 with the notification still up. The second brings it to 0,
     * which triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Stamped by statusListener and by loads; isChanged compares it with lastSaveTime, which only
     * a SAVED broadcast for the file being saved moves forward.
     */
    private long lastChangeTime;
    /**
     * For example, a change at 1000 against a save at 900 makes isChanged true. A confirmed save
     * at 1200 makes it false until the next status change.
     */
    private long lastSaveTime;

    /**
     * URIs whose download is in flight. The set is created on first add and reset to null once
     * emptied, so every reader must handle null.
     */
    private Set<String> pendingDownloads;

    /**
     * Name of the cache file that cacheMap belongs to. SAVE_CACHE and LOAD_CACHE fall back to it
     * when they carry no name, and download() tags each request with it.
     */
    String currentFilename = "";
    /**
     * Name of the file whose save is running. saveCache refuses a second save of the same name
     * until a saver result clears it. It is set to "" when the saver receiver is registered and
     * stays null until then.
     */
    private String savingFilename;
    /**
     * Name of the file whose load is running. load() drops repeat requests for it, and a loader
     * result for that name clears it.
     */
    private String loadingFilename;
    /**
     * A load to run once the current save ends. setSavingFilename and load() clear it once it has
     * run.
     */
    private String pendingLoad = "";

    /**
     * Process-wide registry from cache file name to map, shared by every instance because it is
     * static. It is created on the first putCache call. ConcurrentHashMap rejects null keys and
     * values, which is why putCache removes the entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> caches;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Turns a map's delete result into a DELETED broadcast, or into an ERROR broadcast with a
     * localized message naming the path. It is attached to every map this service creates or
     * adopts.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean result) {
            if (result) {
                AudioCacheService.this.sendDeleted(key, path);
            } else {
                AudioCacheService.this.sendErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map all public accessors work on. It is replaced by setCurrent and by merge-and-delete
     * loads, and it is null after onDestroy, which is why every accessor checks it.
     */
    AudioCacheMap cacheMap;

    /**
     * Optional second listener, called after the broadcast whenever it is not null.
     */
    private AudioCacheListener.StatusListener listener;

    /**
     * Every status change stamps lastChangeTime first, so isChanged becomes true and the next
     * saveIfChanged writes the map. Only then is the STATUS_CHANGE broadcast sent.
     */
    private AudioCacheListener.StatusListener statusListener = new AudioCacheListener.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastAudioCacheStatus(key, status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Creates a map at construction so cacheMap is usable before onCreate; the map gets its status
     * listener only in onCreate.
     */
    public AudioCacheService() {
        super();

        cacheMap = new AudioCacheMap(deleteListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands bound clients a binder built around this instance, so they call the public methods
        // directly instead of sending intents.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Null or empty names are ignored, and a null cache removes the entry. For example,
     * putCache("a", null) drops "a" from the registry.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                caches.put(filename, cache);
            } else {
                caches.remove(filename);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channel objects exist only from API 26 on. The id "audio_cache" must match the one used
        // in getNotificationBuilder. The channel is low importance, hidden on the lock screen, and
        // has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map before the listener is attached, so
        // status changes on the map in use reach the broadcasts.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // Without this hook, status changes would neither broadcast nor mark the map as changed
        // for saving.
        cacheMap.statusListener = statusListener;

        // Each receiver is registered at most once and is nulled again in onDestroy. All filters
        // add CATEGORY_DEFAULT to match the category the broadcasts carry.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.tordenor.hoteltransylvania33song.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.tordenor.hoteltransylvania33song.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.tordenor.hoteltransylvania33song.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.tordenor.hoteltransylvania33song.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.tordenor.hoteltransylvania33song.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.tordenor.hoteltransylvania33song.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.tordenor.hoteltransylvania33song.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.tordenor.hoteltransylvania33song.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            // Starting with an empty name means saveCache cannot mistake a real file name for a
            // save already running.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.tordenor.hoteltransylvania33song.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.tordenor.hoteltransylvania33song.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.tordenor.hoteltransylvania33song.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.tordenor.hoteltransylvania33song.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            // Starting with an empty name means load() does not treat a real file name as already
            // loading.
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.tordenor.hoteltransylvania33song.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.tordenor.hoteltransylvania33song.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.tordenor.hoteltransylvania33song.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. START and SET_ITEM only keep the service started, and
        // an unknown action does nothing.
        String action = intent.getAction();
        if (action.equals("com.tordenor.hoteltransylvania33song.AudioCache.action.START")) {
            // Nothing to do, the service only needs to be running
        } else if (action.equals("com.tordenor.hoteltransylvania33song.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.tordenor.hoteltransylvania33song.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFilename, else to "". startSave and
            // load ignore "".
            if (filename == null || filename.length() == 0) {
                filename = currentFilename != null && currentFilename.length() > 0 ? currentFilename : "";
            }
            // When ONLY_IF_CHANGED is true, the save runs only if a status change is newer than
            // the last confirmed save.
            boolean changedOnly = intent.getBooleanExtra("com.tordenor.hoteltransylvania33song.extra.ONLY_IF_CHANGED", false);
            if (changedOnly == false || isChanged()) {
                startSave(filename);
            }
        } else if (action.equals("com.tordenor.hoteltransylvania33song.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.tordenor.hoteltransylvania33song.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = currentFilename != null && currentFilename.length() > 0 ? currentFilename : "";
            }
            load(filename);
        } else if (action.equals("com.tordenor.hoteltransylvania33song.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.tordenor.hoteltransylvania33song.AudioCache.action.DOWNLOAD")) {
            // Forwards the URI, the overwrite flag, the autoplay flag and an optional
            // PendingIntent. The boolean result is dropped here.
            download(intent.getStringExtra("com.tordenor.hoteltransylvania33song.extra.FROM_URI"), intent.getBooleanExtra("com.tordenor.hoteltransylvania33song.extra.OVERWRITE", false), intent.getBooleanExtra("com.tordenor.hoteltransylvania33song.extra.AUTOPLAY", false), intent.getParcelableExtra("com.tordenor.hoteltransylvania33song.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.tordenor.hoteltransylvania33song.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.tordenor.hoteltransylvania33song.extra.FROM_URI"));
        }
        // START_NOT_STICKY, so the system does not recreate the service with an empty intent after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result arrives while the map is being detached
        // below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Resetting savingFilename before saveIfChanged keeps saveCache from skipping the
            // final save as a duplicate of an earlier one still marked as running.
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must come before cacheMap is nulled, because it saves cacheMap under currentFilename.
        saveIfChanged();

        // The map can stay in the static registry, so its listeners are cleared to keep it from
        // calling back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Does nothing unless a status change is newer than the last confirmed save. An empty
     * currentFilename also ends in a no-op inside saveCache.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            saveCache(currentFilename, cacheMap);
        }
    }

    /**
     * Saves the current map under any name. saveCache registers it under that name.
     */
    void startSave(String filename) {
        saveCache(filename, cacheMap);
    }

    /**
     * If nothing is registered under the name, registers a fresh empty map and starts the loader;
     * the file's contents arrive later through the LOADED broadcast. Otherwise it adopts the
     * registered map and reattaches this service's listeners. With overwrite set and a different
     * current map, it calls merge on the registered map with the current one first.
     */
    void setCurrent(String filename, boolean overwrite) {
        AudioCacheMap map = getCache(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            putCache(filename, cacheMap);
            load(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (overwrite && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        currentFilename = filename;
    }

    /**
     * Plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean downloadAudio(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or newly
     * queued. Returns false with no map, an empty URI, or when NetworkPolicy forbids downloads.
     * For example, a second call for a pending URI returns true at once and sends nothing.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if (cacheMap == null || fromUri == null || fromUri.length() == 0) {
            return false;
        }

        // Checked only without overwrite. If the map lists the URI but its file is gone from disk,
        // the code falls through and downloads again.
        if (overwrite == false && cacheMap.isCached(fromUri)) {
            String toPath = cacheMap.getPath(fromUri);
            File file = new File(toPath);
            if (file.exists()) {
                // The status goes back to READY and ALREADY_IN_CACHE carries the existing path.
                // The counter and foreground state are untouched.
                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                Intent result = new Intent();
                result.setAction("com.tordenor.hoteltransylvania33song.AudioCache.broadcast.ALREADY_IN_CACHE");
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra("com.tordenor.hoteltransylvania33song.extra.FROM_URI", fromUri);
                result.putExtra("com.tordenor.hoteltransylvania33song.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(result);
                return true;
            }
        }

        // This check comes after the cache check, so cached files are reported even when downloads
        // are not allowed.
        if (NetworkPolicy.isDownloadAllowed() == false) {
            return false;
        }

        // Each queued download calls startForeground with the same notification id, so one
        // notification serves all downloads. The text is reset to "" for a new download.
        Notification notification = getNotificationBuilder().setContentText("").build();
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

        File baseDir = new File(cacheMap.getDirectory());
        // The mkdirs result is ignored, since the directory may already exist.
        baseDir.mkdirs();

        // The target name is stored before the intent is built, so getPath on the next lines
        // returns the new path.
        String filename = cacheMap.createFilename(fromUri);
        cacheMap.put(fromUri, filename);

        // Start download service
        Intent i = new Intent(this, FileDownloader.class);
        i.putExtra("com.tordenor.hoteltransylvania33song.extra.FROM_URI", fromUri);
        i.putExtra("com.tordenor.hoteltransylvania33song.extra.TO_PATH", cacheMap.getPath(fromUri));
        i.putExtra("com.tordenor.hoteltransylvania33song.extra.ACCEPT_HEADER", "audio/*");
        i.putExtra("com.tordenor.hoteltransylvania33song.extra.AUTOPLAY", autoPlay);
        // This tag tells FileDownloaderReceiver whether a result belongs to the current map or
        // must be written into another cache file through AudioCacheUpdater.
        i.putExtra("com.tordenor.hoteltransylvania33song.extra.AUDIO_CACHE_FILENAME", currentFilename);
        i.putExtra("com.tordenor.hoteltransylvania33song.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayIntent != null) {
            i.putExtra("com.tordenor.hoteltransylvania33song.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }
        // The overwrite parameter only controls the cache check above. The downloader is always
        // sent false.
        i.putExtra("com.tordenor.hoteltransylvania33song.extra.OVERWRITE", false);
        // Tells the downloader that a text/html response is not acceptable audio.
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        i.putStringArrayListExtra("com.tordenor.hoteltransylvania33song.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        startService(i);

        // Marked pending only after the downloader is started. From here on, a repeat call for the
        // URI returns at the top.
        addPending(fromUri);

        return true;
    }

    /**
     * Returns false when downloads are not allowed, there is no map, the URI is empty, or the URI
     * is not cached. Otherwise it returns true, including when the path is empty or the file is
     * already gone. An existing file is deleted asynchronously, and the callback updates the map
     * and broadcasts DELETED or ERROR.
     */
    public final boolean delete(final String fromUri) {
        if (NetworkPolicy.isDownloadAllowed() == false) {
            return false;
        }

        if (cacheMap == null || fromUri == null || fromUri.length() == 0) {
            return false;
        }

        if (cacheMap.isCached(fromUri)) {
            final String path = cacheMap.getPath(fromUri);
            if (path == null || path.length() == 0) {
                return true;
            }
            File file = new File(path);
            if (file.exists()) {
                FileDeleter task = new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                        if (success) {
                            cacheMap.setCached(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                            sendDeleted(fromUri, path);
                        } else {
                            sendErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            return;
                        }
                    }
                });
                task.execute(path);
                return true;
            } else {
                // Remove from cache
                cacheMap.setCached(fromUri, false);
                // The file is already missing, so the entry is only marked uncached and set to
                // READY, and no DELETED broadcast is sent.
                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
            }
            return true;
        } else {
            return false;
        }
    }

    public final void setSaved(String fromUri, boolean saved) {
        if (cacheMap != null) {
            cacheMap.setCached(fromUri, saved);
        }
    }

    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    /**
     * Without a map, returns CacheItem.empty() instead of null.
     */
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.hasItem(fromUri);
        }
        return false;
    }

    public final boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    /**
     * Without a map, returns "" instead of null.
     */
    public final String getPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    /**
     * Ignores empty names and the name already loading. loadingFilename is set before the loader
     * starts, so repeat requests are dropped until a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR
     * result clears it.
     */
    final void load(String filename) {
        if (filename == null || filename.length() == 0 || filename.equals(loadingFilename)) {
            return;
        }
        Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra("com.tordenor.hoteltransylvania33song.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(i);

        if (filename.equals(pendingLoad)) {
            pendingLoad = "";
        }
    }

    final void sendLoaded(String filename) {
        Intent i = new Intent();
        i.setAction("com.tordenor.hoteltransylvania33song.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.tordenor.hoteltransylvania33song.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    final void sendCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("com.tordenor.hoteltransylvania33song.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.tordenor.hoteltransylvania33song.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Generic error with an empty FILE and no message. It is used when no key or text is at hand.
     */
    final void sendError() {
        Intent i = new Intent();
        i.setAction("com.tordenor.hoteltransylvania33song.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.tordenor.hoteltransylvania33song.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Error tied to a key, with a readable message for listeners to show.
     */
    final void sendErrorMessage(String key, String message) {
        Intent i = new Intent();
        i.setAction("com.tordenor.hoteltransylvania33song.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.tordenor.hoteltransylvania33song.extra.ERROR_MESSAGE", message);
        i.putExtra("com.tordenor.hoteltransylvania33song.extra.FILE", key);
        broadcastManager.sendBroadcast(i);
    }

    final void sendDeleted(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.tordenor.hoteltransylvania33song.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.tordenor.hoteltransylvania33song.extra.FROM_URI", fromUri);
        i.putExtra("com.tordenor.hoteltransylvania33song.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The status travels as its enum name, so receivers can rebuild it with
     * CacheItem.CacheState.valueOf.
     */
    final void broadcastAudioCacheStatus(String fromUri, CacheItem.CacheState status) {
        Intent i = new Intent();
        i.setAction("com.tordenor.hoteltransylvania33song.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.tordenor.hoteltransylvania33song.extra.STATUS", status.name());
        i.putExtra("com.tordenor.hoteltransylvania33song.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(i);
    }

    final void sendDownloaded(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.tordenor.hoteltransylvania33song.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.tordenor.hoteltransylvania33song.extra.FROM_URI", fromUri);
        i.putExtra("com.tordenor.hoteltransylvania33song.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Compares timestamps in milliseconds. Equal times count as unchanged.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused. PROGRESS broadcasts update its text and progress bar, so later builds
     * keep the last values unless they are overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Safe when the set is null, since the set is nulled whenever it empties.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Creates the set on first use. Adding a URI that is already present changes nothing.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * The key must not be null, and an empty key gives false. It reads the flag that markNotFound
     * writes into the private preferences.
     */
    static boolean getNotFound(Context context, String key) {
        boolean result = false;
        if (key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + key, false);
            }
        }
        return result;
    }

    /**
     * For example, markNotFound(ctx, "old") stores notfound_old = true, after which
     * getNotFound(ctx, "old") returns true. apply() writes asynchronously, and null or empty keys
     * are ignored.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Clearing the name ends the save, and at that point a load that was waiting for the save is
     * started.
     */
    private void setSavingFilename(String filename) {
        savingFilename = filename;
        if (filename == null || filename.length() == 0) {
            // Run the load that was requested while saving
            if (pendingLoad != null && pendingLoad.length() > 0) {
                load(pendingLoad);
                pendingLoad = "";
            }
        }
    }

    /**
     * Returns null for an empty name, before any map has been registered, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() == 0 || caches == null) {
            return null;
        }
        return caches.get(filename);
    }

    /**
     * Skipped for an empty name, a null map, or a file whose save is still running. The saver
     * intent carries only the name, so the map is registered under that name first. ContextCompat
     * starts a foreground service from API 26 on and a plain service before that.
     */
    private void saveCache(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0 || map == null) {
            return;
        }

        if (filename.equals(savingFilename)) {
            return;
        }

        Intent i = new Intent(this, AudioCacheSaver.class);
        putCache(filename, map);
        i.putExtra("com.tordenor.hoteltransylvania33song.extra.FILENAME", filename);
        setSavingFilename(filename);
        ContextCompat.startForegroundService(this, i);
    }

    /**
     * A result applies to the current map when its tag matches currentFilename or the map already
     * holds the URI; other results are ignored. The exception is DOWNLOADED, which is passed to
     * AudioCacheUpdater whenever the tag names another file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.tordenor.hoteltransylvania33song.extra.AUDIO_CACHE_FILENAME");
            // False when the tag is missing, so untagged results rely on the map already holding
            // the URI.
            final boolean currentFilenameMatches = filename != null && filename.equals(currentFilename);

            if ("com.tordenor.hoteltransylvania33song.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.tordenor.hoteltransylvania33song.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFilenameMatches || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.tordenor.hoteltransylvania33song.extra.TO_PATH");
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.tordenor.hoteltransylvania33song.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent pi = intent.getParcelableExtra("com.tordenor.hoteltransylvania33song.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                // A cancelled autoplay target is ignored. The download has already
                                // been recorded.
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the URI is removed below. Afterwards isPending would always
                        // be false and the counter would never drop.
                        boolean isPending = currentFilenameMatches || isPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        sendDownloaded(fromUri, toPath);

                        // The last finishing download saves pending changes and removes the
                        // foreground notification.
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download was tagged for a different cache file, so AudioCacheUpdater
                    // writes it there. This also runs when the current map happened to hold the
                    // URI and was updated above.
                    if (currentFilenameMatches == false) {
                        // Record the download in the cache file it was requested for
                        String path = intent.getStringExtra("com.tordenor.hoteltransylvania33song.extra.TO_PATH");
                        // Nothing can be recorded without the cache file name, the key and the
                        // path.
                        if (filename == null || filename.isEmpty() || fromUri == null || fromUri.isEmpty() || path == null || path.isEmpty()) {
                            return;
                        }
                        Intent updaterIntent = new Intent("com.tordenor.hoteltransylvania33song.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // The original extras go along, so the updater's result can still
                            // carry AUTOPLAY and AUTOPLAY_INTENT.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.tordenor.hoteltransylvania33song.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterIntent.putExtra("com.tordenor.hoteltransylvania33song.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.tordenor.hoteltransylvania33song.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }

            } else if ("com.tordenor.hoteltransylvania33song.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.tordenor.hoteltransylvania33song.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFilenameMatches || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.tordenor.hoteltransylvania33song.extra.TO_PATH");

                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Marks the URI pending so its finish broadcast lowers activeDownloads.
                        // That decrement is clamped at zero.
                        addPending(fromUri);
                        Intent result = new Intent();
                        result.setAction("com.tordenor.hoteltransylvania33song.AudioCache.broadcast.DOWNLOADING");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra("com.tordenor.hoteltransylvania33song.extra.FROM_URI", fromUri);
                        result.putExtra("com.tordenor.hoteltransylvania33song.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(result);
                    }
                }

            } else if ("com.tordenor.hoteltransylvania33song.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.tordenor.hoteltransylvania33song.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFilenameMatches || cacheMap.hasItem(fromUri)) {
                        long progress = intent.getLongExtra("com.tordenor.hoteltransylvania33song.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.tordenor.hoteltransylvania33song.extra.TOTAL_BYTES", 0L);
                        String path = intent.getStringExtra("com.tordenor.hoteltransylvania33song.extra.TO_PATH");

                        // Show only the file name
                        if (path != null) {
                            // Shows only the last path segment. For example,
                            // "/data/files/cache/a1.mp3" becomes "a1.mp3". Backslash is tried only
                            // when there is no slash.
                            int i = path.lastIndexOf('/');
                            if (i < 0) {
                                i = path.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                path = path.substring(i + 1);
                            }
                        } else {
                            path = "";
                        }

                        // Byte counts are cast to int for the progress bar, and the same
                        // notification id replaces the foreground notification shown by
                        // download().
                        Notification notification = getNotificationBuilder().setContentText(path).setProgress((int) total, (int) progress, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

            } else if ("com.tordenor.hoteltransylvania33song.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.tordenor.hoteltransylvania33song.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFilenameMatches || cacheMap.hasItem(fromUri)) {
                        // Cancellation clears the pending mark and lowers the counter the same way
                        // a finished download does, but sends no DOWNLOADED.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        boolean isPending = currentFilenameMatches || isPending(fromUri);
                        if (isPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                        }
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }

            } else if ("com.tordenor.hoteltransylvania33song.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.tordenor.hoteltransylvania33song.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFilenameMatches || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        // The downloader's own message is forwarded when present; otherwise a
                        // generic error is sent.
                        String error = intent.getStringExtra("com.tordenor.hoteltransylvania33song.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            sendErrorMessage(fromUri, error);
                        } else {
                            sendError();
                        }
                        boolean isPending = currentFilenameMatches || isPending(fromUri);
                        if (isPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                        }
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Only results for the file named in savingFilename count, so results for other saves are
     * ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.tordenor.hoteltransylvania33song.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.tordenor.hoteltransylvania33song.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Marks everything changed up to this moment as saved, which makes isChanged
                    // false until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent result = new Intent();
                    result.setAction("com.tordenor.hoteltransylvania33song.AudioCache.broadcast.SAVED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.tordenor.hoteltransylvania33song.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(result);
                    // Clearing the name through setSavingFilename also starts any load that was
                    // waiting for this save.
                    setSavingFilename("");
                }

            } else if ("com.tordenor.hoteltransylvania33song.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.tordenor.hoteltransylvania33song.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    sendCancelled(filename);
                    setSavingFilename("");
                }

            } else if ("com.tordenor.hoteltransylvania33song.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.tordenor.hoteltransylvania33song.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    sendError();
                    setSavingFilename("");
                }
            }
        }
    }

    /**
     * Applies loader results. A merge-and-delete result folds another file's map into the current
     * one, while a plain result for the current file is adopted through setCurrent.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.tordenor.hoteltransylvania33song.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.tordenor.hoteltransylvania33song.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.tordenor.hoteltransylvania33song.extra.MERGE_AND_DELETE", false);
                    // For example, with currentFilename "a" and a loaded "b", caches maps b to
                    // mapB. mapB.merge(mapA) runs, mapB becomes current and is registered under
                    // "a", file "b" is deleted, notfound_b is set and "b" leaves the registry. The
                    // changes then await a save to "a".
                    if (mergeAndDelete) {
                        if (filename != null && filename.length() > 0 && filename.equals(currentFilename) == false) {
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusListener;
                                if (cache != cacheMap && cacheMap != null) {
                                    cache.merge(cacheMap);
                                }
                                cacheMap = cache;
                                putCache(currentFilename, cacheMap);

                                // Cache files live in the app's private files directory, so
                                // getFileStreamPath locates the old file. Its deletion runs
                                // asynchronously and the outcome is not checked.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleter task = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                        }
                                    });

                                    task.execute(path);
                                }

                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }

                                // Stamping the change makes the next saveIfChanged write the
                                // merged map under currentFilename.
                                lastChangeTime = System.currentTimeMillis();
                                sendLoaded(filename);
                            }
                        }
                    } else {
                        // Only the result for the current file is applied. setCurrent then adopts
                        // the map registered under that name, merging the in-memory map into it.
                        // Another file's map stays registered, and its load is over too.
                        if (filename.equals(currentFilename)) {
                            // Passing true as overwrite makes setCurrent merge the map already in
                            // use into the loaded one instead of dropping it.
                            setCurrent(filename, true);
                            if (filename.equals(pendingLoad)) {
                                pendingLoad = "";
                            }
                            // The merged result counts as unsaved, so it is written out on the
                            // next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }

            } else if ("com.tordenor.hoteltransylvania33song.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.tordenor.hoteltransylvania33song.extra.FILENAME");
                // Only a cancellation of the load in progress is reported.
                if (filename != null && filename.equals(loadingFilename)) {
                    sendCancelled(filename);
                    loadingFilename = "";
                }

            } else if ("com.tordenor.hoteltransylvania33song.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.tordenor.hoteltransylvania33song.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.tordenor.hoteltransylvania33song.extra.MERGE_AND_DELETE", false);
                // A missing merge source is only recorded through markNotFound, so getNotFound
                // returns true for it later. No error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        sendError();
                        loadingFilename = "";
                    }
                }

            } else if ("com.tordenor.hoteltransylvania33song.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.tordenor.hoteltransylvania33song.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.tordenor.hoteltransylvania33song.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads stay silent, and errors for a file other than
                // the one loading are ignored.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    sendError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads tagged for a cache file
     * other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // SAVED means the download is recorded in the other cache file. Autoplay fires and
            // DOWNLOADED is broadcast either way, but the pending set and counter change only when
            // the key is pending here.
            if ("com.tordenor.hoteltransylvania33song.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.tordenor.hoteltransylvania33song.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.tordenor.hoteltransylvania33song.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.tordenor.hoteltransylvania33song.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent pi = intent.getParcelableExtra("com.tordenor.hoteltransylvania33song.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    final boolean isPending = isPending(key);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        sendDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        sendDownloaded(key, path);
                    }
                }
            } else if ("com.tordenor.hoteltransylvania33song.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.tordenor.hoteltransylvania33song.extra.KEY");
                if (key != null && key.length() > 0) {
                    final boolean isPending = isPending(key);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.tordenor.hoteltransylvania33song.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.tordenor.hoteltransylvania33song.extra.KEY");
                if (key != null && key.length() > 0) {
                    final boolean isPending = isPending(key);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
