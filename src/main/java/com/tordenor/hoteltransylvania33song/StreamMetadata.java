/*
 * Value holder for a stream server's listener counts, status, bitrate and song title. parse builds
 * a new instance from each status page, while empty hands out one shared instance with zero counts
 * and an empty title.
 */
package com.tordenor.hoteltransylvania33song;

/**
 * Status of a live stream's server, as its 7.html page gives it.
 */
public class StreamMetadata {

    /**
     * Its fields are package-visible, so a change made through one caller of empty() is seen by
     * all of them.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    /**
     * Shared instance meaning "no metadata".
     */
    static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * Parses the seven comma-separated values of a 7.html page: current listeners, stream status,
     * peak listeners, max listeners, unique listeners, bitrate and song title. Markup around them
     * is dropped and the title may hold commas. Example: "3,1,10,100,2,128,Artist - Song".
     * Returns null for anything else.
     */
    static StreamMetadata parse(String page) {
        // Tags are stripped first, and the limit of 7 then keeps later commas in the title:
        // "<body>3,1,10,100,2,128,A, B</body>" gives the title "A, B".
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(values[0].trim());
            metadata.status = Integer.parseInt(values[1].trim());
            metadata.peakListeners = Integer.parseInt(values[2].trim());
            metadata.maxListeners = Integer.parseInt(values[3].trim());
            metadata.uniqueListeners = Integer.parseInt(values[4].trim());
            metadata.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = values[6].trim();
        return metadata;
    }

    String getSongTitle() {
        return songTitle;
    }
}
