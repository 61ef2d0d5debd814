package com.norsafen.tadarusalquran;

import android.os.Environment;

/** Whether the external storage that holds the audio cache can be read / written. */
final class StorageHelper {

    private StorageHelper() {
    }

    static boolean isReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
