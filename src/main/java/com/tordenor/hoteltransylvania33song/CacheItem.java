/*
 * Holds one track's cache bookkeeping in package-visible fields that callers read and set
 * directly.
 */
package com.tordenor.hoteltransylvania33song;

/**
 * One entry of an audio cache: the file a track is kept in, whether it is there, its status and
 * the saved playback progress.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING
    }

    /**
     * Every empty() call returns this same object, so changing its fields changes them for all
     * callers.
     */
    private static final CacheItem EMPTY = new CacheItem();

    String fileName = "";
    boolean cached;
    CacheState state = CacheState.NONE;
    int progress;

    static CacheItem empty() {
        return EMPTY;
    }
}
