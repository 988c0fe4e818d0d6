package net.mivorio.dev260045.app406724;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * Plain HTTP GET helpers for FileDownloader.
 */
public final class HttpDownloader {
    public interface ProgressListener {
        int getChunkSize();

        void setTotalBytes(long total);

        /** @return true to cancel the transfer */
        boolean reportProgress(long done);
    }

    private HttpDownloader() {
    }

    /**
     * Opens a GET connection that follows redirects, sends the Accept header and the given
     * headers, and connects it.
     */
    public static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers, int connectMs, int readMs) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("GET");
        c.setInstanceFollowRedirects(true);
        c.setConnectTimeout(connectMs);
        c.setReadTimeout(readMs);
        if (accept != null)
            c.setRequestProperty("Accept", accept);
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet())
                c.setRequestProperty(h.getKey(), h.getValue());
        }
        c.connect();
        return c;
    }

    /** True when the response's content type starts with one of the given types. */
    public static boolean isContentTypeUnacceptable(HttpURLConnection c, Collection<String> types) {
        String type = c.getContentType();
        if (type != null) {
            type = type.toLowerCase(Locale.ROOT);
            for (String t : types) {
                if (type.startsWith(t))
                    return true;
            }
        }
        return false;
    }

    /**
     * Copies the response body into the file, reporting progress every chunk. A transfer that is
     * cancelled or fails leaves no partial file behind.
     */
    public static void downloadToFile(HttpURLConnection c, File to, ProgressListener l) throws IOException {
        boolean complete = false;
        try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(to)) {
            l.setTotalBytes(c.getContentLengthLong());
            byte[] buffer = new byte[8192];
            long done = 0;
            long next = l.getChunkSize();
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                if (done >= next) {
                    if (l.reportProgress(done))
                        return;
                    next = done + l.getChunkSize();
                }
            }
            complete = !l.reportProgress(done);
        } finally {
            c.disconnect();
            if (!complete)
                to.delete();
        }
    }
}
