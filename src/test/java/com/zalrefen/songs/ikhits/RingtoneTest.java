/*
 * Sets a track as a system sound through the screen and checks the two permission steps this
 * needs. The first is the write-settings grant, asked for through a confirmation dialog and the
 * system settings screen; the second is the storage permission. Once both are given,
 * SetRingtoneService broadcasts RINGTONE_SET and the default ringtone holds the track's bytes.
 * Live streams, missing storage and a refused permission all end without a started service.
 */
package com.zalrefen.songs.ikhits;

import static com.zalrefen.songs.ikhits.ScreenStartTest.listen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private static final String[] STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
    private static final int[] GRANTED = { PackageManager.PERMISSION_GRANTED };

    private final Device device = new Device();
    private final Audio597016 screen = ScreenStartTest.start(device);

    /**
     * Sets the write-settings app op for this app's uid to MODE_ALLOWED or MODE_ERRORED, so a test
     * can refuse the grant first and give it later.
     */
    private void writeSettingsAllowed(boolean allowed) {
        shadowOf((AppOpsManager) device.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), device.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Reads the whole stream into a byte array and closes it. read returns -1 at the end of the
     * stream, which stops the loop.
     */
    private static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        }
    }

    @Test
    public void aTrackBecomesTheRingtoneOnceBothPermissionsAreGiven() throws IOException {
        // The grant is refused at first, so picking the track must go through the confirmation
        // dialog.
        writeSettingsAllowed(false);
        final List<Intent> set = listen(screen, SetRingtoneService.RINGTONE_SET);

        ShareTest.pick(screen, 0, 1);
        final AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Allow changing system settings to set the sound?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's queued main-thread work so the settings activity has been started
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        final ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:com.zalrefen.songs.ikhits"), settings.intent.getData());
        // Request code 50 ties the settings result back to this request, and the test answers with
        // the same code.
        assertEquals(50, settings.requestCode);

        writeSettingsAllowed(true);
        // Reporting the result under code 50, now with the grant in place, leads on to the storage
        // request under code 1.
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(device.app).grantPermissions(STORAGE);
        screen.onRequestPermissionsResult(1, STORAGE, GRANTED);
        device.await(() -> set.size() == 1);

        final Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE);
        assertEquals(set.get(0).getStringExtra(SetRingtoneService.EXTRA_URI), ringtone.toString());
        // The saved ringtone must hold exactly the bytes of the asset track1.wav.
        assertArrayEquals(read(screen.getAssets().open("track1.wav")), read(screen.getContentResolver().openInputStream(ringtone)));
    }

    @Test
    public void aLiveStreamOrMissingStorageIsRefusedWithAToast() {
        shadowOf(device.app).grantPermissions(STORAGE);

        // The fourth row, index 3, is refused with a toast that names a live stream.
        ShareTest.pick(screen, 3, 2);
        assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());

        // With storage removed, the first row is refused as well, and neither pick starts a
        // service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ShareTest.pick(screen, 0, 3);
        assertEquals("No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(device.app).getNextStartedService());
    }

    @Test
    public void aRefusedPermissionClearsThePendingRequest() {
        // Without a storage grant, the pick asks for the permission under request code 2.
        ShareTest.pick(screen, 1, 2);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);

        screen.onRequestPermissionsResult(2, STORAGE, new int[] { PackageManager.PERMISSION_DENIED });
        // After the denial, a late settings result under code 50 starts no service, and the last
        // requested permission is still the one under code 2.
        screen.onActivityResult(50, Activity.RESULT_OK, null);

        assertNull(shadowOf(device.app).getNextStartedService());
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
    }
}
