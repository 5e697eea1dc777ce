/*
 * Checks the update dialog the SDK shows during init when StandInServer offers an update, where 1
 * is a forced update and other values are optional. updateDialog sets the offer, starts init and
 * waits for a showing dialog; each test then presses a button or back and checks calls, the dialog
 * and what was started. The tests expect onInitSucceed only after the later choice, so calls stays
 * empty in every other case.
 */
package com.sydedex.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.sydedex.stub.StandInServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

public class UpdateTest extends SdkTestCase {

    private AlertDialog updateDialog(int update) throws Exception {
        server.offerUpdate(update);
        sdk.init(game, StandInServer.APP_ID, StandInServer.APP_KEY, this);
        // Robolectric records the last dialog shown, and this stays null until the SDK shows one.
        await("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void laterGivesInitSucceeded() throws Exception {
        AlertDialog dialog = updateDialog(2);
        assertTrue(calls.isEmpty());
        // The negative button is the later choice: it closes the dialog, and only then is
        // onInitSucceed sent.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[onInitSucceed]", calls.toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backLeavesTheUpdateDialogShowing() throws Exception {
        AlertDialog dialog = updateDialog(2);
        // Back does not dismiss the dialog, so init neither succeeds nor fails.
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void updateNowDownloadsTheFileAndStartsTheInstaller() throws Exception {
        updateDialog(2).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The download runs off the main thread, so the test waits for a started activity. It uses
        // peek so that the intent is still there for the next line.
        await("installer", () -> shadowOf(game).peekNextStartedActivity() != null);
        Intent installer = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The APK is handed over as a content URI from the app's FileProvider rather than a file
        // path, and the flag above gives the installer read access to it.
        assertEquals("content://com.sydedex.sdk.sydedex.fileprovider/sydedex_external/game.apk", installer.getDataString());
        File apk = new File(game.getExternalFilesDir(null), "game.apk");
        // The saved file must match the server's 200 KB body byte for byte, which shows the whole
        // download was written.
        assertArrayEquals(server.getUpdateBytes(), Files.readAllBytes(apk.toPath()));
        assertTrue(calls.isEmpty());
    }

    @Test
    public void forcedUpdateHidesLater() throws Exception {
        AlertDialog dialog = updateDialog(1);
        // With update 1 the later button is hidden, so the dialog offers no way on to init
        // success.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isEmpty());
    }
}
