/*
 * Background fetch of a stream server's status line: doInBackground derives the page URL from the
 * stream URL, strips HTML tags and splits the text into seven fields, then onPostExecute reports
 * on the UI thread. On failure errorCode records why, onError receives that code with the URL, and
 * onMetadata still follows with StreamMetadata.empty(). Cancelling clears the listener, so nothing
 * is delivered afterwards.
 */
package com.norsafen.tadarusalquran;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import android.os.AsyncTask;

/**
 * Reads the status page (7.html) of the Shoutcast server of a live stream:
 * "current listeners,stream status,peak listeners,max listeners,
 * unique listeners,bitrate,song title" inside the page's body.
 */
final class MetadataFetchTask extends AsyncTask<String, Void, StreamMetadata>
        implements TrackInfoLoader {
    /** The server answered, but not with a status page. */
    static final int ERROR_NOT_STATUS_PAGE = -1;
    /** The server could not be reached. */
    static final int ERROR_CONNECTION = -2;
    /** The server answered with an HTTP error. */
    static final int ERROR_HTTP = -3;

    private PlaybackCallback listener;
    private String url;
    private int errorCode;

    MetadataFetchTask(PlaybackCallback l) {
        this.listener = l;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        // Only the first URL passed to execute is used.
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Shoutcast sends the stream itself, not the page, to non-browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP;
                return null;
            }
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder page = new StringBuilder();
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    page.append(line);
                }
            } finally {
                reader.close();
            }
            // Lines are joined with no separator, tags are removed, and the split stops at seven
            // parts so commas inside the title stay in the last field, e.g. 5,1,9,100,4,128,A, B
            // gives the title A, B.
            String[] fields = page.toString().replaceAll("<[^>]*>", "").trim()
                    .split(",", 7);
            if (fields.length < 7) {
                errorCode = ERROR_NOT_STATUS_PAGE;
                return null;
            }
            return new StreamMetadata(Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        } catch (NumberFormatException e) {
            // A non-numeric value in any of the first six fields is treated like a body with too
            // few fields.
            errorCode = ERROR_NOT_STATUS_PAGE;
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ERROR_CONNECTION;
        } finally {
            // Disconnect runs on every path, including the early returns inside the try.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }

    @Override
    protected void onPostExecute(StreamMetadata result) {
        // A cancelled task or a cleared listener delivers nothing.
        if (!isCancelled() && listener != null) {
            if (result == null) {
                listener.onError(url, errorCode);
                // onMetadata still follows onError, with empty metadata, so a listener gets one
                // metadata update for each completed run.
                result = StreamMetadata.empty();
            }
            listener.onMetadata(result);
        }
    }
}
