/*
 * Checks the launcher screen: a picked photo must reach the working-photo file and the displayed
 * image pixel for pixel, and with no photo picked the blur and sticker buttons must start no
 * screen.
 */
package com.dalnevo.faceblur;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;

import org.junit.Test;

public class mainActivityTest extends AppTest {

    @Test
    public void pickedPhotoBecomesTheWorkingPhotoAndIsShown() throws Exception {
        Bitmap photo = stripes(40, 30);
        pickPhoto(photo);

        assertArrayEquals(pixels(photo), pixels(decode(workingPhoto)));
        assertArrayEquals(pixels(photo), pixels(shownPhoto()));
    }

    @Test
    public void toolsWaitForAPhoto() {
        main.findViewById(R.id.blurbtn).performClick();
        main.findViewById(R.id.stickerbtn).performClick();

        // Null means neither click started an activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
