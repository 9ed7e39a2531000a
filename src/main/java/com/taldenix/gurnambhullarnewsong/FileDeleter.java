/*
 * Wraps File.delete in an AsyncTask: execute it with the paths as arguments, and the callback
 * receives the combined result.
 */
package com.taldenix.gurnambhullarnewsong;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread, then tells the callback on the main thread whether
 * every file was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback
    {
        void onDeleted(boolean completed);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback)
    {
        this.callback =callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean completed =true;
        for(String path : paths)
            completed &=new File(path).delete();
        return completed;
    }

    @Override
    protected void onPostExecute(Boolean completed) {
        // The callback runs on the main thread and must not be null.
        callback.onDeleted(completed);
    }
}
