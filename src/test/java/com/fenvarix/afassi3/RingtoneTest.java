/*
 * Exercises the screen's track context menu under Robolectric: groups 1 to 3 set the chosen track
 * as ringtone, notification or alarm sound through SetRingtoneService, and group 4 shares it.
 * Setup mounts external storage, grants both the write-settings app op and the storage permission,
 * and records the service's two broadcasts before the screen opens, so each test starts able to
 * set sounds and takes away only what it checks. A successful set is checked end to end: the asset
 * copied byte for byte into the public directory for its type, the MediaStore insert, and the
 * system default URI.
 */
package com.fenvarix.afassi3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private TestSupport host;
    private Audio529522 screen;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        Audio529522_PlaylistManager.setCurrentPlaylist(null);
        host = new TestSupport();
        // Mounted storage is the normal case; the refusal test switches it to read-only to get the
        // no-storage toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setCanWrite(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        // Robolectric's FakeMediaProvider is the scoped MediaStore of apps targeting API 29+, which
        // refuses _data; this app targets 28: let the resolver record the statements instead.
        ShadowContentResolver.registerProviderInternal("media", null);
        // Only these two actions are kept, so names() yields "RINGTONE_SET" or "ERROR" for each
        // finished request.
        broadcasts = host.record("com.fenvarix.afassi3.SetRingtoneService.RINGTONE_SET",
                "com.fenvarix.afassi3.SetRingtoneService.ERROR");
        // openScreen settles, so the default playlist is loaded before any test picks a menu item.
        screen = host.openScreen().get();
    }

    /** The write-settings screen grants or revokes the app op behind Settings.System.canWrite. */
    private void setCanWrite(boolean granted) {
        // The op is set for this app's own uid and package; MODE_ERRORED is what the denied case
        // uses.
        AppOpsManager ops = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * The item id is the track index and the group id picks the action, which is what
     * onContextItemSelected reads; idling the main looper lets posted dialogs, toasts and service
     * starts happen before the caller looks.
     */
    private void select(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drains the stream in 4096-byte chunks until read returns -1, then closes it.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** Checks that the sound of type was copied into dir, entered in the MediaStore and made the default. */
    private void assertSoundSet(int type, String dir, String flag) throws IOException {
        File file = new File(Environment.getExternalStoragePublicDirectory(dir), "middle_tone.wav");
        assertArrayEquals(read(host.app.getAssets().open("middle_tone.wav")), read(new FileInputStream(file)));
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(host.app.getContentResolver()).getInsertStatements();
        // The last insert is taken because earlier sets in the same test leave their own
        // statements in the list.
        ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
        ContentValues values = insert.getContentValues();
        assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Middle tone", values.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(values.getAsBoolean(flag));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        // The default URI is the inserted URI plus a numeric row id; the regex strips a trailing
        // "/7", say, so the two compare equal.
        assertEquals(insert.getUri().toString(), sound.toString().replaceFirst("/\\d+$", ""));
    }

    @Test
    public void ringtoneNotificationAndAlarmEntriesCopyTheSoundAndMakeItTheDefault() throws IOException {
        // Each pick is track 1, Middle tone, and each assertSoundSet reads the latest insert, so
        // the three sets must be checked in this order.
        select(1, 1);
        host.settle();
        assertSoundSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE);
        select(2, 1);
        host.settle();
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        select(3, 1);
        host.settle();
        assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM);
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", TestSupport.names(broadcasts).toString());
    }

    @Test
    public void withoutWriteSettingsTheGrantLeadsOnToStorageThenTheSoundAndCancelDropsIt() throws IOException {
        // With both grants removed, picking the notification item shows a dialog whose positive
        // button opens the write-settings screen for this package with request code 50.
        setCanWrite(false);
        shadowOf(host.app).denyPermissions(STORAGE);
        select(2, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals(Uri.parse("package:com.fenvarix.afassi3"), settings.intent.getData());
        assertEquals(50, settings.requestCode);

        // The app op is granted before the result arrives, as the settings screen would; the
        // screen then asks for storage alone, and granting it lets the service run, giving one
        // RINGTONE_SET.
        setCanWrite(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        shadowOf(host.app).grantPermissions(STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        assertEquals("[RINGTONE_SET]", TestSupport.names(broadcasts).toString());

        // Cancel: coming back from the settings screen later sets nothing.
        setCanWrite(false);
        // The alarm request is dropped by the negative button, so the later onActivityResult with
        // the same code 50 and the app op granted finds nothing to set: the alarm default stays
        // null and no broadcast is added.
        select(3, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        setCanWrite(true);
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        host.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        assertEquals("[RINGTONE_SET]", TestSupport.names(broadcasts).toString());
    }

    @Test
    public void liveStreamAndMissingStorageAreRefusedWithToasts() {
        // The stream is appended to the current playlist, so its index is size() - 1.
        AudioItem stream = new AudioItem();
        stream.title = "Radio";
        stream.uri = "http://127.0.0.1:1/stream";
        stream.type = AudioItem.AudioItemType.LIVE_STREAM;
        Playlist playlist = Audio529522_PlaylistManager.getCurrentPlaylist();
        playlist.items.add(stream);
        select(1, playlist.size() - 1);
        assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());

        // Read-only storage counts as no storage to save on, and the toast names the sound type,
        // here alarm.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        select(3, 0);
        assertEquals("No external storage to save the alarm sound on", ShadowToast.getTextOfLatestToast());
        host.settle();
        // Neither refusal starts the service, so even after settling no broadcast arrives.
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void soundThatCannotBeReadIsReportedAsError() {
        // Pointing the first track at a file name the assets lack makes the copy fail: the service
        // broadcasts ERROR and the notification default stays unset.
        Audio529522_PlaylistManager.getCurrentPlaylist().getItem(0).uri = "missing.wav";
        select(2, 0);
        host.settle();
        assertEquals("[ERROR]", TestSupport.names(broadcasts).toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void shareSendsTheListeningToLine() {
        // Group 4 shares; for track 1 the text is just "Listening to " plus the title.
        select(4, 1);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Listening to Middle tone", send.getStringExtra(Intent.EXTRA_TEXT));

        // Once album, artist and year are set, they follow the title in parentheses joined by ",
        // ", as the expected text shows.
        AudioItem track = Audio529522_PlaylistManager.getCurrentPlaylist().getItem(0);
        track.album = "Tones";
        track.artist = "Lab";
        track.year = "1999";
        select(4, 0);
        send = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Low tone (Tones, Lab, 1999)", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
