/*
 * Looks up now-playing details for a live stream by requesting the server's status page on a
 * worker thread. It then reports either parsed metadata or an error code on the main thread.
 * doInBackground leaves the stream uri and any error in fields that onPostExecute reads
 * afterwards.
 */
package com.tordenor.hoteltransylvania33song;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the 7.html status page of a live stream's server (at the root of the stream's host
 * and port) and parses it into StreamMetadata.
 */
class HtmlFetchTask extends MetadataFetchTask<String, StreamMetadata> {

    interface Callback {
        void onResult(StreamMetadata metadata);

        /**
         * uri is the stream's uri; errorCode is ERROR_NO_ANSWER, ERROR_STATUS or ERROR_UNREADABLE.
         */
        void onError(String uri, int errorCode);
    }

    /**
     * The server could not be reached or broke off.
     */
    static final int ERROR_NO_ANSWER = -1;
    /**
     * The server answered with an HTTP error status, which may pass.
     */
    static final int ERROR_STATUS = -2;
    /**
     * The server's page is not a status line.
     */
    static final int ERROR_UNREADABLE = -3;

    private final Callback callback;
    private String uri;
    private int error;

    HtmlFetchTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        // Only the first uri is used; it is kept so onError can name the stream.
        uri = uris[0];
        try {
            // The absolute path replaces the stream's path but keeps scheme, host and port, so a
            // stream at host:8000/live is read from host:8000/7.html.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            // Servers send the stream itself, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A connect or read timeout surfaces as an IOException and is reported as
            // ERROR_NO_ANSWER.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_STATUS;
                    return null;
                }
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    // The size check comes after each read, so reading stops at the first read
                    // once 65536 bytes are held, and the page can reach at most 65535 + 4096
                    // bytes.
                    for (int n; (n = in.read(buffer)) > 0 && page.size() < 65536; ) {
                        page.write(buffer, 0, n);
                    }
                }
                // ISO-8859-1 maps every byte to one character, so decoding never fails, whatever
                // the page holds.
                StreamMetadata metadata = StreamMetadata.parse(page.toString("ISO-8859-1"));
                if (metadata == null) {
                    error = ERROR_UNREADABLE;
                }
                return metadata;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_NO_ANSWER;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata result) {
        // error stays 0 only on success, and then result is never null, so onResult always gets
        // metadata.
        if (error != 0) {
            callback.onError(uri, error);
        } else {
            callback.onResult(result);
        }
    }
}
