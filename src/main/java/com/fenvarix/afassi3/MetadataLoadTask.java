package com.fenvarix.afassi3;

/**
 * A remote audio file has no Shoutcast status: the result is null.
 */
public class MetadataLoadTask extends TrackInfoFetchTask<String> {

    public MetadataLoadTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        return null;
    }
}
