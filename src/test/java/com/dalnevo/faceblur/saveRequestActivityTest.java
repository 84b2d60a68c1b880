/*
 * Drives the save screen the launcher opens once an edit asks to save. Share must hand the save
 * file to a chooser as a FileProvider content uri, and Save to gallery must scan the file and open
 * an image viewer. A rating window shows after the first success and, once closed, stays away on
 * later shares, even on a new save screen. Each test picks a photo, reaches the screen through
 * openSaveScreen, then reads views and started intents through Robolectric's shadows.
 */
package com.dalnevo.faceblur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import com.dalnevo.faceblur.device.ShadowMediaScannerConnection;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

public class saveRequestActivityTest extends AppTest {

    /**
     * FileProvider keeps the roots it resolved in a static cache, and the scanner stand-in the
     * paths: each test has a fresh storage folder, so neither may carry the last test's over.
     */
    @Before
    public void forgetLastTest() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        ShadowMediaScannerConnection.scannedPaths.clear();
    }

    /** Reaches the save screen through the launcher, as after an edit that asked to save. */
    saveRequestActivity openSaveScreen() throws Exception {
        File saveFile = saveFile();
        // Deleting first lets the exists() check below prove that this call wrote the file rather
        // than an earlier one.
        saveFile.delete();
        // The launcher receives what a finished blur edit would return, with shouldSave set to
        // true.
        main.onActivityResult(mainActivity.BLUR_REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("shouldSave", true));
        // peekNextStartedActivity leaves the intent queued, so open below can still take it.
        waitFor(() -> saveFile.exists() && shadowOf(main).peekNextStartedActivity() != null);
        return open(main, saveRequestActivity.class);
    }

    /** Taps Share and answers the chooser with `result`; returns the chooser's intent. */
    static Intent share(saveRequestActivity save, int result) {
        save.findViewById(R.id.sharebtn).performClick();
        Intent chooser = shadowOf(save).getNextStartedActivity();
        // receiveResult delivers result as though the chooser had closed with it, and idle lets
        // the screen act on it, for instance by showing the rating window.
        shadowOf(save).receiveResult(chooser, result, null);
        idle();
        return chooser;
    }

    static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void shareSendsTheSaveFileAndAsksForARatingOnce() throws Exception {
        pickPhoto(stripes(40, 30));
        saveRequestActivity save = openSaveScreen();

        Intent chooser = share(save, Activity.RESULT_OK);
        // The share goes out wrapped in a chooser; its inner SEND intent must carry the PNG as a
        // content uri under the app's FileProvider authority, the same uri FileProvider builds for
        // saveFile.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals(save.getString(R.string.file_provider_authority), stream.getAuthority());
        assertEquals(FileProvider.getUriForFile(save, save.getString(R.string.file_provider_authority), saveFile()), stream);

        // The first successful share opens the rating window, with the app name put in place of
        // the {appname} placeholder.
        assertTrue(shown(save, R.id.ratewin));
        String rateText = text(save, R.id.ratetxt);
        assertTrue(rateText.contains(save.getString(R.string.app_name)));
        assertFalse(rateText.contains("{appname}"));
        // button20 closes the window; neither a later share on this screen nor one on a fresh save
        // screen may show it again.
        save.findViewById(R.id.button20).performClick();
        idle();
        assertFalse(shown(save, R.id.ratewin));

        share(save, Activity.RESULT_OK);
        assertFalse(shown(save, R.id.ratewin));

        saveRequestActivity again = openSaveScreen();
        share(again, Activity.RESULT_OK);
        assertFalse(shown(again, R.id.ratewin));
    }

    @Test
    public void ratingYesOpensTheStorePage() throws Exception {
        pickPhoto(stripes(40, 30));
        saveRequestActivity save = openSaveScreen();
        share(save, Activity.RESULT_OK);
        assertTrue(shown(save, R.id.ratewin));

        // button19, the yes answer, must start a VIEW intent on the store's market uri for this
        // package.
        save.findViewById(R.id.button19).performClick();
        idle();

        Intent store = shadowOf(save).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.dalnevo.faceblur"), store.getData());
    }

    @Test
    public void saveToGalleryScansOnceThenOnlyOpensTheViewer() throws Exception {
        pickPhoto(stripes(40, 30));
        saveRequestActivity save = openSaveScreen();

        save.findViewById(R.id.savetogalbtn).performClick();
        idle();
        // The gallery save hands exactly one path, the save file's, to the media scanner and
        // starts the viewer.
        assertEquals(Collections.singletonList(saveFile().getAbsolutePath()), ShadowMediaScannerConnection.scannedPaths);
        assertViewer(shadowOf(save).getNextStartedActivity());

        assertTrue(shown(save, R.id.ratewin)); // it covers the buttons until answered
        save.findViewById(R.id.button20).performClick();
        idle();
        // A second gallery save after the window is closed scans nothing new: the list still holds
        // one path, yet the viewer opens again.
        save.findViewById(R.id.savetogalbtn).performClick();
        idle();
        assertEquals(1, ShadowMediaScannerConnection.scannedPaths.size());
        assertViewer(shadowOf(save).getNextStartedActivity());
    }

    static void assertViewer(Intent viewer) {
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/*", viewer.getType());
    }

    @Test
    public void withoutStoragePermissionTheFailWindowShowsAndCloses() throws Exception {
        pickPhoto(stripes(40, 30));
        // Denying WRITE_EXTERNAL_STORAGE before the screen opens must bring up the fail window
        // with the errorcamwrite text.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        saveRequestActivity save = openSaveScreen();

        assertTrue(shown(save, R.id.didFail));
        assertEquals(save.getString(R.string.errorcamwrite), text(save, R.id.textView6));
        assertTrue(text(save, R.id.ratetxt).contains(save.getString(R.string.app_name)));

        save.findViewById(R.id.button11).performClick();
        idle();
        assertFalse(shown(save, R.id.didFail));
    }
}
