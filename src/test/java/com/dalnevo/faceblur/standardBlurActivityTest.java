/*
 * Tests the plain-blur shape step, opened from the launcher's blur button on a flat red 120×90
 * photo. Choosing the circle must split the photo into an inside and an outside file, each
 * transparent where the other is red, and the launcher must then start regBlurActivity. Two more
 * tests make the first cut unwritable and expect the fail window.
 */
package com.dalnevo.faceblur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

public class standardBlurActivityTest extends AppTest {

    /**
     * Opaque red in ARGB; pixels are compared to it exactly, which works only because the photo is
     * one flat colour.
     */
    static final int RED = 0xFFCC0000;

    standardBlurActivity openShapeStep() throws Exception {
        Bitmap photo = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        photo.eraseColor(RED);
        return openShapeStep(photo, R.id.blurbtn);
    }

    @Test
    public void circleSplitsThePhotoAndTheLauncherOpensThePlainBlur() throws Exception {
        standardBlurActivity shape = openShapeStep();
        assertEquals(shape.getString(R.string.standardtxt), ((TextView) shape.findViewById(R.id.textView3)).getText().toString());

        shape.findViewById(R.id.circle).performClick();
        shape.findViewById(R.id.button10).performClick();
        // The cut is written off the click, so the test waits until the screen finishes before
        // reading the files.
        waitFor(shape::isFinishing);

        assertTrue(shadowOf(shape).getResultIntent().getBooleanExtra("shouldMove", false));
        File dir = workingPhoto.getParentFile();
        Bitmap inside = decode(new File(dir, globals.shapePhotoName + globals.photoExt));
        Bitmap outside = decode(new File(dir, globals.shapePhotoName2 + globals.photoExt));
        int w = inside.getWidth();
        int h = inside.getHeight();
        // Middle: in the circle. Corner of the circle's square and the photo's corner: outside.
        float side = Math.min(w, h) / 3f;
        // If the cut keeps the photo's 120×90 size, side is 30 and the second spot is
        // (round(46.5), round(31.5)) = (47, 32), 13 pixels off the middle on each axis.
        int[][] spots = {{w / 2, h / 2}, {Math.round(w / 2f - side * 0.45f), Math.round(h / 2f - side * 0.45f)}, {0, 0}};
        for (int i = 0; i < spots.length; i++) {
            boolean inCircle = i == 0;
            assertEquals(inCircle ? RED : Color.TRANSPARENT, inside.getPixel(spots[i][0], spots[i][1]));
            assertEquals(inCircle ? Color.TRANSPARENT : RED, outside.getPixel(spots[i][0], spots[i][1]));
        }

        // Handing the shape step's result to the launcher must make it start regBlurActivity next.
        returnResult(shape, main);
        assertEquals(regBlurActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedBlurShowsTheFailWindowWhoseButtonClosesTheScreen() throws Exception {
        standardBlurActivity shape = openShapeStep();
        // A folder where the cut is to be written makes the save fail.
        assertTrue(new File(workingPhoto.getParentFile(), globals.shapePhotoName + globals.photoExt).mkdir());

        shape.findViewById(R.id.button10).performClick();
        // The fail window appears after the click, so the test waits for it; button11 must then
        // finish the screen.
        waitFor(() -> shape.findViewById(R.id.didFail).getVisibility() == View.VISIBLE);
        shape.findViewById(R.id.button11).performClick();

        assertTrue(shape.isFinishing());
    }

    @Test
    public void cutThatCannotBeWrittenShowsTheFailWindow() throws Exception {
        standardBlurActivity shape = openShapeStep();
        // /dev/full takes the file but fails every write, so compress returns false without throwing.
        Files.createSymbolicLink(new File(workingPhoto.getParentFile(), globals.shapePhotoName + globals.photoExt).toPath(), Paths.get("/dev/full"));

        shape.findViewById(R.id.button10).performClick();
        // Waiting for either outcome keeps the test from hanging if the screen finished instead;
        // the assertion then rules that branch out.
        waitFor(() -> shape.findViewById(R.id.didFail).getVisibility() == View.VISIBLE || shape.isFinishing());
        assertFalse(shape.isFinishing());
    }
}
