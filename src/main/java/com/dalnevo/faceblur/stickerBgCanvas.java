/*
 * Draws the photo scaled into a rectangle that stickerAddActivity.passBitmap fills in. Nothing is
 * drawn until setBg runs, and after clearAll nothing is drawn again.
 */
package com.dalnevo.faceblur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class stickerBgCanvas extends View {

    RectF bgRect;
    String savePath;
    Bitmap bitmap;

    Boolean shouldDraw = false;

    float newW = 0;
    float newH = 0;
    float thisX = 0;
    float thisY = 0;
    float shapeW = 0;

    float scale = 1;

    Boolean isClearing = false;

    public stickerBgCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Placeholder only; stickerAddActivity replaces the bitmap before calling setBg.
        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.photoplaceholder);
    }

    public void clearAll() {
        isClearing = true;
        invalidate();
    }

    public void setBg(){
        // Only the first call builds the rectangle; later calls with new geometry have no effect.
        if(shouldDraw == false) {
            shouldDraw = true;
            bgRect = new RectF(thisX, thisY, thisX + newW, thisY + newH);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (bgRect != null && isClearing == false) {
            // With a null source rectangle the whole bitmap is stretched into bgRect.
            canvas.drawBitmap(bitmap, null, bgRect, null);
        }

    }
}
