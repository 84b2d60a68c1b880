/*
 * Follows the sticker path from the launcher on a white 200×150 photo: a list of sticker folders,
 * a grid of one folder's stickers, then a placing screen whose save draws the sticker into the
 * working photo and leads to the save screen. Choices pass between screens in static fields of
 * globals, so the @Before step empties stickerDir and stickerRes first. The last test opens the
 * grid and placing screens directly to check their fail windows.
 */
package com.dalnevo.faceblur;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;


public class stickerFlowTest extends AppTest {

    stickerPickActivity pick;

    @Before
    public void openStickers() throws Exception {
        globals.stickerDir = "";
        globals.stickerRes = "";
        Bitmap white = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        pickPhoto(white);
        main.findViewById(R.id.stickerbtn).performClick();
        pick = open(main, stickerPickActivity.class);
    }

    /** Taps row `i` of a laid-out list. */
    static void tap(RecyclerView list, int i) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so i must
        // be on screen.
        list.findViewHolderForAdapterPosition(i).itemView.performClick();
        idle();
    }

    static String rowText(RecyclerView list, int i) {
        return ((TextView) list.findViewHolderForAdapterPosition(i).itemView).getText().toString();
    }

    /** Picks the squares folder, then the blue square, and opens the placing screen. */
    stickerAddActivity placeBlueSquare() throws Exception {
        // Two folders, circles then squares; row 1 opens the squares grid, whose first tile must
        // set stickerRes to blue.png.
        assertEquals(2, pick.recyclerView.getAdapter().getItemCount());
        assertEquals("circles", rowText(pick.recyclerView, 0));
        assertEquals("squares", rowText(pick.recyclerView, 1));
        tap(pick.recyclerView, 1);
        stickerPickedImageActivity grid = open(pick, stickerPickedImageActivity.class);
        assertEquals(2, grid.recyclerView.getAdapter().getItemCount());
        tap(grid.recyclerView, 0);
        assertEquals("blue.png", globals.stickerRes);
        returnResult(grid, pick);
        stickerAddActivity add = open(pick, stickerAddActivity.class);
        // Tests read the canvas sizes only after shouldDraw turns true.
        waitFor(() -> add.viewCanvas.shouldDraw);
        return add;
    }

    @Test
    public void pickedStickerIsSavedIntoThePhotoWhereItWasShown() throws Exception {
        stickerAddActivity add = placeBlueSquare();
        assertTrue(add.viewCanvas.shapeW > 0);

        add.findViewById(R.id.button10).performClick();
        waitFor(add::isFinishing);
        // The results travel back through the folder list to the launcher, which must then start
        // the save screen.
        returnResult(add, pick);
        returnResult(pick, main);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);

        assertEquals(saveRequestActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Bitmap saved = decode(workingPhoto);
        assertArrayEquals(pixels(saved), pixels(decode(saveFile())));
        // toFull scales placing-screen coordinates to the saved photo: a newW of 100 against a
        // 200-wide photo gives 2, turning relX 20 into x 40.
        float toFull = saved.getWidth() / add.bgCanvas.newW;
        // side is taken as half the photo's width, so x + side/2 falls inside the square, and x/2,
        // with x above 10, falls on white left of it.
        int x = Math.round(globals.relX * toFull), y = Math.round(globals.relY * toFull), side = saved.getWidth() / 2;
        assertTrue(x > 10 && y > 10);
        assertEquals(Color.rgb(30, 60, 220), saved.getPixel(x + side / 2, y + side / 2));
        assertEquals(Color.WHITE, saved.getPixel(x / 2, y + side / 2));
    }

    @Test
    public void backFromPlacingReopensTheStickerGrid() throws Exception {
        stickerAddActivity add = placeBlueSquare();

        // Back on the placing screen must send the folder list back to the sticker grid.
        add.onBackPressed();
        returnResult(add, pick);

        Intent next = shadowOf(pick).getNextStartedActivity();
        assertEquals(stickerPickedImageActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void noFolderOrAMissingStickerShowsTheFailWindow() throws Exception {
        globals.stickerDir = "";
        stickerPickedImageActivity grid = Robolectric.buildActivity(stickerPickedImageActivity.class).setup().get();
        idle();
        assertEquals(View.VISIBLE, grid.findViewById(R.id.didFail).getVisibility());

        globals.stickerDir = "squares";
        globals.stickerRes = "nosuch.png";
        // With stickerRes naming a file the squares folder lacks, the shown and focused placing
        // screen must raise its fail window, and button11 must finish it.
        stickerAddActivity add = Robolectric.buildActivity(stickerAddActivity.class).setup().visible().windowFocusChanged(true).get();
        waitFor(() -> add.findViewById(R.id.didFail).getVisibility() == View.VISIBLE);
        add.findViewById(R.id.button11).performClick();
        assertTrue(add.isFinishing());
    }
}
