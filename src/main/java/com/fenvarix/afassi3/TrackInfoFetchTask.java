package com.fenvarix.afassi3;

import android.os.AsyncTask;

/**
 * Looks up a track's extra information in the background and hands it to the listener when done.
 * A cancelled task reports nothing.
 */
public abstract class TrackInfoFetchTask<Params> extends AsyncTask<Params, Void, ShoutcastInfo> {
    private final Listener listener;

    public interface Listener {
        void onTrackInfoLoaded(ShoutcastInfo shoutcastInfo);
    }

    protected TrackInfoFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo shoutcastInfo) {
        listener.onTrackInfoLoaded(shoutcastInfo);
    }
}
