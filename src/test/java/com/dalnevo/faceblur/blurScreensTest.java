/*
 * Robolectric tests that run the Blur and Swirl flows end to end through the launcher on a 120x90
 * striped photo. openBlurScreen picks the photo, confirms the shape step and hands its result back
 * so the launcher opens the blur screen. Blur is measured by variation, the sum of red jumps
 * between neighbouring pixels, which sharp stripes make large and blurring shrinks. doneBlurs
 * checks that the blurred area at least halves its variation, the kept area stays identical and
 * the save copy matches the working photo.
 */
package com.dalnevo.faceblur;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowCloseGuard;

import java.util.Arrays;

public class blurScreensTest extends AppTest {

    // The photo is 120x90; the shape step's square (side 30) sits in its middle.
    static final int[] MIDDLE = {52, 40, 68, 50};
    /**
     * Areas are {left, top, right, bottom}, right and bottom exclusive. The centred square spans x
     * 45 to 75 and y 30 to 60, so MIDDLE lies inside it and CORNER outside.
     */
    static final int[] CORNER = {0, 0, 20, 10};

    /** Through the launcher: a striped photo, the shape step's square, then the blur screen. */
    <T extends Activity> T openBlurScreen(int toolButton, Class<T> screen) throws Exception {
        standardBlurActivity shape = openShapeStep(stripes(120, 90), toolButton);
        // button10 ends the shape step; the wait covers its work before it finishes.
        shape.findViewById(R.id.button10).performClick();
        waitFor(shape::isFinishing);
        returnResult(shape, main);
        T blur = open(main, screen);
        regShapeActivity canvas = blur.findViewById(R.id.shapecanvas);
        // The canvas drawing and the spinner gone mean the blurred preview is ready to measure.
        waitFor(() -> canvas.shouldDraw && blur.findViewById(R.id.isLoading).getVisibility() == View.GONE);
        return blur;
    }

    /** How much the red channel changes from each pixel to the next across the area. */
    static int variation(Bitmap bitmap, int[] area) {
        int sum = 0;
        for (int y = area[1]; y < area[3]; y++) {
            // Stops one short of right so x + 1 stays inside the area. On the raw stripes MIDDLE
            // has 7 jumps of 255 per row, 17850 over its 10 rows.
            for (int x = area[0]; x < area[2] - 1; x++) {
                sum += Math.abs(Color.red(bitmap.getPixel(x + 1, y)) - Color.red(bitmap.getPixel(x, y)));
            }
        }
        return sum;
    }

    static int[] pixels(Bitmap bitmap, int[] area) {
        // Crops the area first so whole arrays of pixels can be compared.
        return pixels(Bitmap.createBitmap(bitmap, area[0], area[1], area[2] - area[0], area[3] - area[1]));
    }

    /** Presses Done and checks which area got blurred, then that the launcher opens the save screen. */
    void doneBlurs(Activity blur, int[] blurred, int[] kept) throws Exception {
        // Read before Done, so the comparison uses the photo the blur screen started from.
        Bitmap before = decode(workingPhoto);
        blur.findViewById(R.id.button14).performClick();
        waitFor(blur::isFinishing);

        assertTrue(shadowOf(blur).getResultIntent().getBooleanExtra("shouldSave", false));
        Bitmap after = decode(workingPhoto);
        assertTrue(variation(after, blurred) < variation(before, blurred) / 2);
        // Pixels outside the shape must match exactly, not just roughly.
        assertArrayEquals(pixels(before, kept), pixels(after, kept));

        returnResult(blur, main);
        // The launcher writes the save copy in the background, so this waits for the save screen
        // to start.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(saveRequestActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertArrayEquals(pixels(after), pixels(decode(saveFile())));
    }

    @Test
    public void plainBlurBlursUnderTheShape() throws Exception {
        doneBlurs(openBlurScreen(R.id.blurbtn, regBlurActivity.class), MIDDLE, CORNER);
    }

    @Test
    public void inverseBlursAllButTheShape() throws Exception {
        regBlurActivity blur = openBlurScreen(R.id.blurbtn, regBlurActivity.class);
        // button13 inverts the selection, so the two areas swap roles below.
        blur.findViewById(R.id.button13).performClick();
        doneBlurs(blur, CORNER, MIDDLE);
    }

    @Test
    public void swirlTurnsTheShapeBeforeTheBlur() throws Exception {
        radialBlurActivity swirl = openBlurScreen(R.id.swirlbtn, radialBlurActivity.class);
        // The preview must differ from a plain doBlur of the backup at the same radius.
        assertFalse(swirl.shapebitmap.sameAs(swirl.doBlur(swirl.blurRadius, swirl.shapeBackupBitmap)));
        // Each blur destroys its RenderScript context, script and allocations.
        for (Throwable open : ShadowCloseGuard.getErrors()) {
            // Any close-guard error whose stack passes through android.renderscript fails the
            // test.
            assertFalse(Arrays.toString(open.getStackTrace()).contains("android.renderscript."));
        }
        doneBlurs(swirl, MIDDLE, CORNER);
    }

    @Test
    public void cancelLeavesThePhotoAsItWas() throws Exception {
        regBlurActivity blur = openBlurScreen(R.id.blurbtn, regBlurActivity.class);
        Bitmap before = decode(workingPhoto);
        // button12 cancels the blur screen.
        blur.findViewById(R.id.button12).performClick();

        // The default is true so a missing extra also fails.
        assertFalse(shadowOf(blur).getResultIntent().getBooleanExtra("shouldSave", true));
        assertArrayEquals(pixels(before), pixels(decode(workingPhoto)));
        returnResult(blur, main);
        // No save screen may follow a cancel.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** At 0 the slider still gives a blur radius (1) and a swirl radius in range, and blurs less. */
    static void sliderAtZeroStillBlursButLess(Activity screen) {
        regShapeActivity canvas = screen.findViewById(R.id.shapecanvas);
        // Taken from the canvas bitmap's own size; for 120x90 it is x 48 to 72 and y 36 to 45.
        int[] middle = {canvas.bitmap.getWidth() * 2 / 5, canvas.bitmap.getHeight() * 2 / 5, canvas.bitmap.getWidth() * 3 / 5, canvas.bitmap.getHeight() / 2};
        int atDefault = variation(canvas.bitmap, middle);
        SeekBar seekBar = screen.findViewById(R.id.seekBar);
        seekBar.setProgress(0);
        // setProgress does not call onStopTrackingTouch, so it is called directly to apply the new
        // value.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        // More variation than at the default setting means a weaker blur.
        assertTrue(variation(canvas.bitmap, middle) > atDefault);
    }

    @Test
    public void plainSliderRule() throws Exception {
        sliderAtZeroStillBlursButLess(openBlurScreen(R.id.blurbtn, regBlurActivity.class));
    }

    @Test
    public void swirlSliderRule() throws Exception {
        sliderAtZeroStillBlursButLess(openBlurScreen(R.id.swirlbtn, radialBlurActivity.class));
    }
}
