package com.garvevik.chewing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a file over HTTP(S).
 */
public final class Downloader {

    public interface ProgressListener {
        /** Size of the read buffer; asked after setTotalBytes. */
        int getBufferSize();

        /**
         * @param bytes Bytes written so far.
         * @return boolean true to stop the download.
         */
        boolean onProgress(long bytes);

        /** Content length of the response, 0 when the server does not tell. */
        void setTotalBytes(long totalBytes);
    }

    private Downloader() {
    }

    /**
     * Download fromUri into the file to with an HTTP GET.
     * A download that fails part way or that the listener stops leaves no file behind: without
     * overwrite, FileDownloader takes an existing file as downloaded already.
     * @param fromUri URI of the file.
     * @param to File to write.
     * @param acceptHeader Value of the Accept request header, or null for none.
     * @param unacceptableMimeTypes Content types that fail the download, or null.
     * @param listener Gets the length and the progress, and can stop the download.
     * @throws IOException on a failed request, a status other than 2xx, an unacceptable content
     *                     type, or a failed read or write.
     */
    public static void download(
            final String fromUri,
            final File to,
            final String acceptHeader,
            final Collection<String> unacceptableMimeTypes,
            final ProgressListener listener) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            // The two limits are separate. A server that sends some bytes within every 30 s never
            // times out.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // The status is checked before the body is read, so an error page is never written to
            // the file.
            if ((code < 200) || (code > 299)) {
                throw new IOException("HTTP " + code + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if ((contentType != null) && (unacceptableMimeTypes != null)) {
                // Parameters are dropped, so "text/html; charset=utf-8" is text/html.
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                    }
                }
            }
            // getContentLength is -1 when unknown; the listener takes 0 as unknown.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            // stop is read before each read. A stop returned after the last chunk still counts as
            // stopped, and the file is deleted.
            boolean stop = false;
            boolean complete = false;
            try {
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(to)) {
                    // The buffer size is asked after setTotalBytes, so the listener can size it
                    // from the length.
                    byte[] buffer = new byte[listener.getBufferSize()];
                    long bytes = 0;
                    int count;
                    while (!stop && ((count = in.read(buffer)) != -1)) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        stop = listener.onProgress(bytes);
                    }
                }
                // This runs only when both streams closed without an exception, so a failed close
                // also deletes the file.
                complete = !stop;
            } finally {
                if (!complete) {
                    to.delete();
                }
            }
        } finally {
            // The connection is closed on every path, including a throw before the body is read.
            connection.disconnect();
        }
    }
}
