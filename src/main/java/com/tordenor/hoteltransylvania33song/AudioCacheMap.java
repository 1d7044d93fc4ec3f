/*
 * Keeps per-track cache entries in a concurrent map and moves them to and from a binary stream.
 * Writers such as put, setCached and setStatus create an entry on first use. Readers return an
 * empty item for unknown keys and never add one. merge folds a second map in and deletes duplicate
 * files, and read and write define the layout of the file that AudioCacheLoader, AudioCacheSaver
 * and AudioCacheUpdater share.
 */
package com.tordenor.hoteltransylvania33song;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one audio cache file, by key (the track's uri). The files themselves are kept
 * in one folder of external storage.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onDeleteResult(String key, String path, boolean result);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Written first and checked by read(), so a stream in any other layout is refused.
     */
    private static final int FORMAT_VERSION = 1;

    /**
     * Told of every setStatus call; a map built by read() has none until one is set.
     */
    AudioCacheListener.StatusListener statusListener;
    DeleteListener deleteListener;
    /**
     * ConcurrentHashMap rejects null keys: hasItem and getItem guard against them, and the writing
     * methods need a non-null key.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    String getDirectory() {
        // Recomputed on each call, giving <external
        // storage>/Android/data/com.tordenor.hoteltransylvania33song/cache/audio.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * The entry for key; an empty item when there is none.
     */
    CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    boolean isCached(String key) {
        return getItem(key).cached;
    }

    CacheItem.CacheState getCacheState(String key) {
        return getItem(key).state;
    }

    /**
     * Full path of key's file, or "" when it has none.
     */
    String getPath(String key) {
        String fileName = getItem(key).fileName;
        // Only the bare name is stored per entry, and the directory is joined on each call.
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    /**
     * A file name for uri that no other uri gets: its hash before the name the uri suggests.
     * Example: "http://host/a.mp3" gives something like "5d41402a_a.mp3".
     */
    String createFilename(String uri) {
        return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
    }

    private CacheItem edit(String key) {
        // On a key's first write a fresh entry is created and stored; later writes change that
        // same object.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    void put(String key, String fileName) {
        edit(key).fileName = fileName;
    }

    void setCached(String key, boolean cached) {
        edit(key).cached = cached;
    }

    void setStatus(String key, CacheItem.CacheState state) {
        edit(key).state = state;
        // Only this method notifies the listener; entries added by merge or read() are never
        // reported.
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    /**
     * Unlike the other setters, this one ignores an unknown key rather than giving it an entry.
     */
    void setProgress(String key, int progress) {
        if (hasItem(key)) {
            items.get(key).progress = progress;
        }
    }

    /**
     * Folds source's entries into this map. An entry this map lacks is taken over, and so is a
     * cached one where this map's is not. When both are cached in different files, source's
     * file is a duplicate and is deleted, with the result going to the delete listener.
     */
    void merge(AudioCacheMap source) {
        for (Map.Entry<String, CacheItem> entry : source.items.entrySet()) {
            final String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem ours = items.get(key);
            // Theirs wins when ours is missing or only theirs is cached, and the same CacheItem
            // object then sits in both maps.
            if (ours == null || (theirs.cached && !ours.cached)) {
                items.put(key, theirs);
            } else if (theirs.cached && !theirs.fileName.equals(ours.fileName)) {
                // For example, with ours cached as "a.mp3" and theirs cached as "b.mp3", ours
                // stays and b.mp3 is deleted; equal names, or an uncached source entry, leave both
                // unchanged.
                final String path = new File(getDirectory(), theirs.fileName).getPath();
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                        if (deleteListener != null) {
                            deleteListener.onDeleteResult(key, path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }

    /**
     * Each entry is written in this order: key, file name, cached flag, state name, progress, and
     * read() must follow it. writeUTF fails for any string over 65535 encoded bytes.
     */
    void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(FORMAT_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.cached);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
        // Flushed but left open; the caller owns and closes the stream.
        out.flush();
    }

    /**
     * Reads a map written by write(); throws for any other content.
     */
    static AudioCacheMap read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // An empty or cut-off stream ends in an EOFException from the reads, which is also an
        // IOException.
        if (in.readInt() != FORMAT_VERSION) {
            throw new IOException("Not an audio cache file");
        }
        // The result has no listeners; a caller that needs status or delete reports must set them.
        AudioCacheMap map = new AudioCacheMap(null);
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            item.fileName = in.readUTF();
            item.cached = in.readBoolean();
            try {
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                // A state name this build does not know is reported as an IO failure, so callers
                // handle a single exception type.
                throw new IOException(e);
            }
            item.progress = in.readInt();
            map.items.put(key, item);
        }
        return map;
    }
}
