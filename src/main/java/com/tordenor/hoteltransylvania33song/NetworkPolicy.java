/*
 * Answers whether cache downloads may run; the answer is fixed at true, regardless of network.
 */
package com.tordenor.hoteltransylvania33song;

/**
 * Whether the cache may download and delete files. This build sets no restriction on any network,
 * so downloads are always allowed.
 */
final class NetworkPolicy {

    private NetworkPolicy() {
    }

    static boolean isDownloadAllowed() {
        return true;
    }
}
