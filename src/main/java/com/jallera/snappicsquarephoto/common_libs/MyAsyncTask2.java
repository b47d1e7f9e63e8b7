package com.jallera.snappicsquarephoto.common_libs;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

public abstract class MyAsyncTask2<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    // Runs the task, with no params, on the given executor (e.g. AsyncTask.SERIAL_EXECUTOR)
    @SuppressWarnings("unchecked")
    public final AsyncTask<Params, Progress, Result> execute(Executor executor) {
        return executeOnExecutor(executor);
    }
}
