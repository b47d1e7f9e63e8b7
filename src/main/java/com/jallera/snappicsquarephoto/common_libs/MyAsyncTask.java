package com.jallera.snappicsquarephoto.common_libs;

import android.os.AsyncTask;

// The app's base for its background tasks: runs as an AsyncTask, started with execute(params)
public abstract class MyAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
