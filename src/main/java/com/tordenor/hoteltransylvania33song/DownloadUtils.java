/*
 * Downloads one HTTP resource to a file. Status and content type are checked before any body is
 * read, and progress goes to a caller-supplied callback that can also stop the transfer.
 */
package com.tordenor.hoteltransylvania33song;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

final class DownloadUtils {

    /**
     * setTotalBytes is called once before any data, with -1 when the server sends no length;
     * getProgressStep is asked again after every report, so the step may change during a download.
     */
    interface ProgressCallback {
        void setTotalBytes(long totalBytes);

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long progressBytes);

        int getProgressStep();
    }

    private DownloadUtils() {
    }

    /**
     * Fetches url into file over HTTP. The data goes to a ".part" file first, renamed when
     * complete, so a download that fails or is stopped leaves no file behind. Throws for an HTTP
     * error status or a MIME type listed as unacceptable. Progress is reported every
     * getProgressStep() bytes and at the end.
     */
    static void download(String url, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        File part = new File(file.getPath() + ".part");
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Drops parameters and case, so "Audio/MPEG; charset=x" is looked up as
                // "audio/mpeg"; the collection must therefore hold lowercase types.
                String mime = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mime)) {
                    throw new IOException("Unacceptable MIME type " + mime);
                }
            }
            callback.setTotalBytes(connection.getContentLengthLong());
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            long bytes = 0;
            // With a step of 65536 and full 16384-byte reads, the first report comes after four
            // reads at 65536 bytes and the next at 131072; a step of zero or less reports after
            // every read.
            long nextReport = callback.getProgressStep();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes >= nextReport) {
                        nextReport = bytes + callback.getProgressStep();
                        if (callback.onProgress(bytes)) {
                            return;
                        }
                    }
                }
            }
            // Called even if the last chunk was just reported, so the callback always sees the
            // final count and can still refuse the file.
            if (callback.onProgress(bytes)) {
                return;
            }
            if (!part.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
        } finally {
            // Runs on every exit; after a successful rename the .part path no longer exists, so
            // only an aborted or failed transfer has something to delete.
            part.delete();
            connection.disconnect();
        }
    }
}
