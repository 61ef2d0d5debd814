/*
 * Runs each request on the worker thread of an IntentService. It reads the track, its asset folder
 * and the sound type from the intent. Live streams, unmounted external storage, and ringtones on
 * devices without telephony are turned down with an ERROR broadcast. Otherwise copyTrack writes
 * the file into the public folder for that type, and a MediaStore row is inserted for it. That
 * row's URI becomes the system default for the type, and RINGTONE_SET is broadcast. Any exception
 * during copying or registering is also reported as ERROR, with the exception text as the message.
 */
package com.norsafen.tadarusalquran;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to external storage, adds it to the MediaStore and makes it the default
 * ringtone, notification sound or alarm sound; answers with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";

    static final String EXTRA_AUDIO_ITEM = "com.norsafen.tadarusalquran.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.norsafen.tadarusalquran.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.norsafen.tadarusalquran.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.norsafen.tadarusalquran.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.norsafen.tadarusalquran.SetRingtoneService.ERROR";
    static final String EXTRA_ERROR_MESSAGE = "com.norsafen.tadarusalquran.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The caller must put the item under EXTRA_AUDIO_ITEM; it is read as a generic extra and
        // cast.
        AudioItem item = (AudioItem) intent.getExtras().get(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type given, the request is treated as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The label names the chosen sound in the error texts and in the log message.
        String label = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
        // The checks run in this order, so a live stream is refused before storage or telephony
        // are looked at.
        if (item.getTrackType().isLiveStream()) {
            sendError(getString(R.string.unable_to_set_live_stream, label));
        } else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            sendError(getString(R.string.unable_to_set_no_external_storage, label));
        } else if (type == RingtoneManager.TYPE_RINGTONE
                && !getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            // Only ringtones need telephony; notification and alarm sounds are allowed on devices
            // without it.
            sendError(getString(R.string.unable_to_set_ringtone_on_wifi));
        } else {
            try {
                File file = copyTrack(item, folder, type);
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
                // The MIME type is always audio/mpeg, whatever the copied file holds.
                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
                // Each flag is true only when the requested type matches it.
                values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                // getContentUriForPath picks the external or internal audio table from the file
                // path.
                Uri uri = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                // This makes the new row's URI the system default for the same type that chose the
                // folder and the flags.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                sendBroadcast(new Intent(BROADCAST_RINGTONE_SET));
            } catch (Exception e) {
                Log.w(TAG, "Unable to set " + item.getUrl() + " as " + label, e);
                sendError(e.toString());
            }
        }
    }

    /** Copies the asset or remote file of the track into the public folder of its sound type. */
    private File copyTrack(AudioItem item, String folder, int type) throws Exception {
        // Notifications and alarms get their own public folders; any other type falls back to the
        // ringtones folder.
        File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_NOTIFICATION
                ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
        // The return value is ignored, since the folder may already exist.
        dir.mkdirs();
        String uri = item.getUrl();
        File file = new File(dir, uri.substring(uri.lastIndexOf('/') + 1));
        // Asset tracks are stored relative to their folder, so the asset path is the folder, a
        // slash and the file name.
        InputStream in = item.isAsset() ? getAssets().open(folder + "/" + uri) : new URL(uri).openStream();
        OutputStream out = null;
        // The finally block closes the input even when the output file cannot be opened.
        try {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            // Copies in chunks of 8192 bytes until read returns -1 at the end of the stream.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
        return file;
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }
}
