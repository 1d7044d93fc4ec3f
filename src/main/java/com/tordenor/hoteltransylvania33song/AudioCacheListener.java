/*
 * Callback types for audio cache holders; AudioCacheMap.setStatus reports each entry's new state
 * through StatusListener.
 */
package com.tordenor.hoteltransylvania33song;

/**
 * Implemented by whatever keeps an audio cache. StatusListener hears of each entry's status
 * change.
 */
public interface AudioCacheListener {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
