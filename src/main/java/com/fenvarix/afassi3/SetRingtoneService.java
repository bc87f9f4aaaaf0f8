/*
 * Runs each request on the IntentService worker thread: picks the public folder from
 * RINGTONE_TYPE, copies the sound there from the assets or its URL, replaces any MediaStore row
 * for that path and makes the inserted row the default for the type. One result broadcast goes out
 * per request whatever happens, and any exception along the way turns it into ERROR.
 */
package com.fenvarix.afassi3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track's sound to the public folder of its kind, adds it to the MediaStore and makes it
 * the default ringtone, notification sound or alarm sound. Answers with the local broadcast
 * RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.fenvarix.afassi3.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.fenvarix.afassi3.SetRingtoneService.AUDIO_FOLDER");
        // 1, 2 and 4 are RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
        int type = intent.getIntExtra("com.fenvarix.afassi3.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String action = "com.fenvarix.afassi3.SetRingtoneService.RINGTONE_SET";
        try {
            String directory;
            switch (type) {
                case RingtoneManager.TYPE_NOTIFICATION:
                    directory = Environment.DIRECTORY_NOTIFICATIONS;
                    break;
                case RingtoneManager.TYPE_ALARM:
                    directory = Environment.DIRECTORY_ALARMS;
                    break;
                // Any type other than notification or alarm goes to the Ringtones folder.
                default:
                    directory = Environment.DIRECTORY_RINGTONES;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // mkdirs also returns false when the folder already exists, so its result is ignored;
            // a folder that couldn't be made shows up as an exception when the file is opened.
            dir.mkdirs();

            InputStream in;
            String name;
            if (item.isAsset()) {
                in = this.getAssets().open(item.getAssetPath(folder));
                // Bundled sounds are named after the last part of their uri; remote ones after the
                // URL's last path segment, without its query.
                name = new File(item.uri).getName();
            } else {
                in = new URL(item.uri).openStream();
                name = Uri.parse(item.uri).getLastPathSegment();
            }
            // An existing file of the same name in that folder is overwritten.
            File file = new File(dir, name);
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // Both streams close even when the copy fails; the exception still reaches the
                // catch and becomes ERROR.
                in.close();
                out.close();
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Guessed from the file's extension; an unknown extension gives null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // For the three known types exactly one of these flags is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            ContentResolver resolver = this.getContentResolver();
            Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // The MediaStore keeps one entry per file: an earlier one would block the insert.
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
            Uri soundUri = resolver.insert(contentUri, values);
            if (soundUri == null) {
                action = "com.fenvarix.afassi3.SetRingtoneService.ERROR";
            } else {
                // Writing this system setting can throw when the app may not change settings; the
                // catch then reports ERROR.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            }
        } catch (Exception e) {
            e.printStackTrace();
            action = "com.fenvarix.afassi3.SetRingtoneService.ERROR";
        }

        // The result carries no extras; receivers tell success from failure by the action alone.
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
