package com.norsafen.tadarusalquran;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and tells its callback whether it went. */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // delete also returns false for a file that is missing, which is reported as a failure.
        return Boolean.valueOf(new File(paths[0]).delete());
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the main thread, so the callback may touch the service's state.
        this.callback.onFileDeleted(deleted.booleanValue());
    }
}
