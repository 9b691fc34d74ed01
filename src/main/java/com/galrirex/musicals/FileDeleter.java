/*
 * execute starts one thread per call that deletes the path and posts the result to the main
 * looper, so onDeleteResult runs on the main thread whichever thread called execute.
 */
package com.galrirex.musicals;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file off the main thread and answers on the main thread.
 */
final class FileDeleter
{
    interface DeleteCallback
    {
        void onDeleteResult(boolean isDeleted);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    void execute(final String path) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            final boolean deleted = new File(path).delete();
            main.post(() -> callback.onDeleteResult(deleted));
        }, "FileDeleter").start();
    }
}
