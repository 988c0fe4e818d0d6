/*
 * Deletes files off the main thread and reports one combined result to the callback when done.
 */
package net.mivorio.dev260045.app406724;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background; the callback hears whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultCallback {
        void onResult(boolean success);
    }

    private final DeleteResultCallback callback;

    public FileDeleteTask(DeleteResultCallback cb) {
        callback = cb;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        // Keeps deleting after a failure, so one bad path does not stop the rest; an empty path
        // list gives true.
        for (String path : paths) {
            if (!new File(path).delete())
                success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
