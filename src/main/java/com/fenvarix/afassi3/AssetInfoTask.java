package com.fenvarix.afassi3;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * A bundled sound has no Shoutcast status: the result is null and the descriptor is closed.
 */
public class AssetInfoTask extends TrackInfoFetchTask<AssetFileDescriptor> {

    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... descriptors) {
        for (AssetFileDescriptor descriptor : descriptors) {
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
