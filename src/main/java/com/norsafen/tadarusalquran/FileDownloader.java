/*
 * Runs each start request as one task on a single background thread, so downloads run one after
 * another in arrival order. The cancel marks live in a synchronized set shared between the main
 * thread and that worker. Data streams into a ".part" file that is renamed over the target only
 * after a full, successful copy, and the part file is deleted afterwards. A download broadcasts
 * DOWNLOADING, unless the target already exists, and then its result: DOWNLOADED, CANCELLED or
 * ERROR.
 */
package com.norsafen.tadarusalquran;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads EXTRA_FROM_URI to the file EXTRA_TO_PATH, one download at a time, and reports it in
 * the FileDownloader broadcasts DOWNLOADING, DOWNLOADED, CANCELLED and ERROR (EXTRA_FROM_URI,
 * EXTRA_TO_PATH, EXTRA_AUTOPLAY; ERROR also EXTRA_ERROR_MESSAGE). The action CANCEL stops the
 * download of EXTRA_FROM_URI.
 */
public class FileDownloader extends Service {

    public static final String ACTION_CANCEL = "com.norsafen.tadarusalquran.FileDownloader.action.CANCEL";

    final ExecutorService executor = Executors.newSingleThreadExecutor();
    final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Only the copy loop reads this mark, so a cancel for a queued download takes effect
            // at its first buffer. The worker's finally block removes the mark.
            this.cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        }
        else {
            // A mark left by a cancel that came after its download ended must not stop this one.
            this.cancelled.remove(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
            this.executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    // stopSelf with this start id stops the service only if no newer start request
                    // has come in, so queued downloads keep it running.
                    stopSelf(startId);
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdownNow drops queued downloads without any broadcast and tries to interrupt the one
        // that is running.
        this.executor.shutdownNow();
    }

    final void download(Intent intent) {
        String fromURI = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
        String accept = intent.getStringExtra("com.norsafen.tadarusalquran.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.norsafen.tadarusalquran.extra.UNACCEPTABLE_MIME_TYPES");

        File file = new File(toPath);
        // An existing target counts as done unless OVERWRITE is set. That case reports DOWNLOADED
        // without a DOWNLOADING broadcast.
        if (file.exists() && !intent.getBooleanExtra("com.norsafen.tadarusalquran.extra.OVERWRITE", false)) {
            broadcast("DOWNLOADED", fromURI, toPath, autoplay, null);
            return;
        }
        broadcast("DOWNLOADING", fromURI, toPath, autoplay, null);

        // The file is written beside its place and moved there once complete.
        File part = new File(toPath + ".part");
        String result = "DOWNLOADED";
        String errorMessage = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromURI).openConnection();
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // Only status 200 is accepted. A 206, for example, becomes ERROR with the message
            // "HTTP 206 " followed by the URI.
            if (code != HttpURLConnection.HTTP_OK) {
                result = "ERROR";
                errorMessage = "HTTP " + code + " " + fromURI;
            }
            else if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                result = "ERROR";
                errorMessage = "Unacceptable content type " + type + " " + fromURI;
            }
            else {
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        // The mark is checked after each read, so the buffer just read is thrown
                        // away and the partial file is deleted in the finally block.
                        if (this.cancelled.contains(fromURI)) {
                            result = "CANCELLED";
                            break;
                        }
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // The complete part file is moved onto the target in one rename. If the rename
                // fails, the download counts as ERROR and the target is left as it was.
                if (result.equals("DOWNLOADED") && !part.renameTo(file)) {
                    result = "ERROR";
                    errorMessage = "Cannot write " + toPath;
                }
            }
        } catch (IOException e) {
            result = "ERROR";
            errorMessage = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // The part file is deleted in every outcome; after a successful rename it no longer
            // exists and the delete does nothing. Clearing the mark stops an old cancel from
            // affecting a later download of the same URI.
            part.delete();
            this.cancelled.remove(fromURI);
        }
        broadcast(result, fromURI, toPath, autoplay, errorMessage);
    }

    private void broadcast(String what, String fromURI, String toPath, boolean autoplay, String errorMessage) {
        // The action ends in the result name, for example ".broadcast.DOWNLOADED". The error
        // message is attached only when one was set, which happens only with ERROR.
        Intent intent = new Intent("com.norsafen.tadarusalquran.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromURI);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
        if (errorMessage != null) {
            intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        }
        sendBroadcast(intent);
    }
}
