/*
 * doInBackground fetches the plain status page of a stream's server, parses listener counts,
 * bitrate and song title, and onPostExecute hands the result or an error code to a ResultListener.
 * doInBackground stores the stream url and the error code in fields that onPostExecute reads
 * afterwards. The error codes are -1 for a non-200 response, -2 for an I/O failure, -3 for a body
 * that does not parse and -4 for a cancelled task. A -4 is reported to nobody.
 */
package net.mivorio.dev260045.app406724;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast v1 status page (/7.html) of a live stream's server:
 * "current,status,peak,max,unique,bitrate,song title".
 */
public class MetadataTask extends TrackInfoTask<String, TrackInfo2> {
    public interface ResultListener {
        void onError(String url, int code);

        void onResult(TrackInfo2 info);
    }

    private static final int TIMEOUT_MS = 10000;

    private final ResultListener listener;
    private String url;
    private int error;

    public MetadataTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            // Keeps the protocol, host and port of the stream URL and replaces only the path; a
            // port of -1 means the protocol's default port.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = -1;
                return null;
            }
            String body = read(connection.getInputStream());
            // Checked after the whole body is read, so a cancel during the download yields -4 and
            // no callback.
            if (isCancelled()) {
                error = -4;
                return null;
            }
            TrackInfo2 info = parse(body);
            if (info == null)
                error = -3;
            return info;
        } catch (IOException e) {
            error = -2;
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        // A cancelled fetch (-4) ends silently; any other null result reports the url and its
        // error code.
        if (info != null)
            listener.onResult(info);
        else if (error != -4)
            listener.onError(url, error);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** Null when the body is not a status line of six numbers and a song title. */
    private static TrackInfo2 parse(String body) {
        // Tags are stripped first, and the split limit of 7 keeps commas inside the title:
        // "12,1,40,100,9,128,Song, Live" gives six numbers and the title "Song, Live".
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            return null;
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++)
                numbers[i] = Integer.parseInt(fields[i].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        TrackInfo2 info = new TrackInfo2(fields[6].trim());
        info.currentListeners = numbers[0];
        info.online = numbers[1];
        info.peakListeners = numbers[2];
        info.maxListeners = numbers[3];
        info.uniqueListeners = numbers[4];
        info.bitrate = numbers[5];
        return info;
    }
}
