/*
 * Names the single audio delivery mode the player supports: streaming.
 */
package com.tordenor.hoteltransylvania33song;

/**
 * How the player gets its audio. Tracks are streamed from their source.
 */
public enum PlayerType {
    STREAM
}
