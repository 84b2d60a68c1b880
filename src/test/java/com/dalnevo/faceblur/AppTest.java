package com.dalnevo.faceblur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts the app at its launcher, as on a device with storage mounted and the write permission
 * granted, and drives its screens the way the device hands them on.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    mainActivity main;
    File workingPhoto;
    final Map<Activity, ActivityController<?>> screens = new HashMap<>();

    @Before
    public void startApp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<mainActivity> launcher = Robolectric.buildActivity(mainActivity.class).setup();
        main = launcher.get();
        screens.put(main, launcher);
        workingPhoto = new File(main.getDir(globals.dirName, 0), globals.photoName + globals.photoExt);
    }

    /** Picks the photo on the launcher, answering its request as the gallery would. */
    void pickPhoto(Bitmap photo) throws Exception {
        File picked = new File(main.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        main.findViewById(R.id.pickbtn).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor(() -> shownPhoto().getWidth() == photo.getWidth());
    }

    /** Picks the photo, then opens the shape step with the Blur or Swirl button, once it shows. */
    standardBlurActivity openShapeStep(Bitmap photo, int toolButton) throws Exception {
        pickPhoto(photo);
        main.findViewById(toolButton).performClick();
        standardBlurActivity shape = open(main, standardBlurActivity.class);
        waitFor(() -> shape.findViewById(R.id.isLoading).getVisibility() == View.GONE);
        return shape;
    }

    Bitmap shownPhoto() {
        return ((BitmapDrawable) ((ImageView) main.findViewById(R.id.imageView)).getDrawable()).getBitmap();
    }

    /** Opens the screen that `from` started last, laid out and focused, pausing `from`. */
    <T extends Activity> T open(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        if (from.isResumed()) {
            screens.get(from).pause();
        }
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup().visible().windowFocusChanged(true);
        screens.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** Hands a finished screen's result back to the screen that started it, which resumes. */
    void returnResult(Activity from, Activity to) {
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        screens.get(to).resume();
        idle();
    }

    /** Runs the main thread's queue until `done`, while background work goes on. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!done.getAsBoolean()) {
            fail("timed out");
        }
    }

    static void idle() {
        try {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The save screen's own copy of the photo, which the launcher writes. */
    File saveFile() {
        return new File(main.getExternalFilesDir(Environment.DIRECTORY_PICTURES), globals.tmpName + globals.photoExt);
    }

    static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    static Bitmap decode(File file) {
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /** A photo of sharp vertical stripes, 2 pixels wide, black and white. */
    static Bitmap stripes(int width, int height) {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                photo.setPixel(x, y, (x / 2) % 2 == 0 ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        return photo;
    }
}
