/*
 * Plain holder; UrlMetadataTask.read fills all three tags.
 */
package com.tordenor.hoteltransylvania33song;

/**
 * Tags read from a track's file; each is null when the file has none.
 */
public class TrackMetadata {

    String artist;
    String album;
    String year;
}
