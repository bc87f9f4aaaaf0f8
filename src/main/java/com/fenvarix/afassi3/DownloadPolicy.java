package com.fenvarix.afassi3;

import android.os.Environment;

/**
 * Whether the audio cache may download and delete files: only with writable external storage.
 */
public final class DownloadPolicy {

    private DownloadPolicy() {
    }

    public static boolean isAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether queued downloads may start now.
     */
    public static boolean canDownload() {
        return isAllowed();
    }
}
