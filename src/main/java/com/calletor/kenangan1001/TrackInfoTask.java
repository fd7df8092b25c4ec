package com.calletor.kenangan1001;

import android.os.AsyncTask;

/** A fetch of a track's info off the main thread; its result goes to a callback of the task. */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
}
