/*
 * Downloads a URL to a file with HttpURLConnection, checking the status code and content type
 * before writing any byte. Progress goes to the callback at least every getUpdateInterval bytes
 * and once more at the end. The callback's answer can stop the loop. The target file is deleted
 * after a stop or after a read or write failure.
 */
package com.dorvavex.nzsarki;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file over HTTP, following redirects, and reports progress as it goes.
 */
final class FileFetcher {

    interface ProgressCallback {
        void setTotalBytes(long totalBytes);

        int getUpdateInterval();

        /** Returns true to stop the fetch. */
        boolean onProgress(long downloaded);
    }

    private FileFetcher() {
    }

    /**
     * An answer outside 2xx, or a Content-Type in unacceptableMimeTypes, is an IOException and
     * leaves no file. A fetch that the callback stops returns and leaves no file either.
     */
    static void fetch(String fromUri, File to, String acceptHeader,
                      Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            // HttpURLConnection follows redirects only within the same protocol, so an http to
            // https redirect is not followed and ends in the status check.
            connection.setInstanceFollowRedirects(true);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("Server answered " + code + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }
            // getContentLengthLong gives -1 when the server sends no length, so setTotalBytes must
            // accept that.
            callback.setTotalBytes(connection.getContentLengthLong());
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[8192];
                long downloaded = 0;
                long nextUpdate = callback.getUpdateInterval();
                // Example: with an interval of 100000 and 8192-byte reads, the 13th read reaches
                // 106496 and is reported, and the next report is due at 206496. The interval is
                // read again after each report, so the callback may change it.
                for (int read; !stopped && (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                    downloaded += read;
                    if (downloaded >= nextUpdate) {
                        stopped = callback.onProgress(downloaded);
                        nextUpdate = downloaded + callback.getUpdateInterval();
                    }
                }
                // The final report carries the full count unless a stop already ended the loop;
                // its answer can still discard the finished file.
                if (!stopped) {
                    stopped = callback.onProgress(downloaded);
                }
            } catch (IOException e) {
                // The partial file is deleted before the exception is rethrown; this also covers a
                // failure to open the output file.
                to.delete();
                throw e;
            }
            if (stopped) {
                to.delete();
            }
        } finally {
            // Runs on every path out of fetch, including the early throws for the status code and
            // content type.
            connection.disconnect();
        }
    }
}
