/*
 * Callback that a tag-reading task calls with its result.
 */
package com.tordenor.hoteltransylvania33song;

/**
 * Receives the tags of a track; null when they could not be read.
 */
public interface TrackListener {
    void onTrackLoaded(TrackMetadata metadata);
}
