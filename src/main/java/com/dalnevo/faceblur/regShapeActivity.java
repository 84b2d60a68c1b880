/*
 * A custom view that paints the photo and the blurred shape into one rectangle, with the shape on
 * top. It draws nothing until setDraw is called, and the activity must fill in the bitmaps and
 * geometry fields before that.
 */
package com.dalnevo.faceblur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class regShapeActivity extends View {

    Bitmap bgbitmap;
    Bitmap bitmap;
    Boolean shouldDraw = false;
    Float thisW = 0f;
    Float thisH = 0f;
    Float imgX = 0f;
    Float imgY = 0f;
    Float imgScale = 1f;
    Float imgW = 0f;
    Float imgH = 0f;
    Boolean didStartDraw = false;
    RectF thisRect;

    public regShapeActivity(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only the first call invalidates. Redraws after a blur change come from changeBlur.
     */
    public void setDraw(){
        if(!shouldDraw) {
            shouldDraw = true;
            invalidate();
        }
    }

    public void changeBlur(Bitmap newblur){
        bitmap = newblur;
        invalidate();
    }

    /**
     * thisRect is built once from imgX, imgY, imgW and imgH, and later draws reuse it, so changing
     * those fields after the first draw has no effect.
     */
    private void startCan(Canvas canvas){
        canvas.save();
        thisRect = new RectF(imgX, imgY, imgX+imgW, imgY+imgH);
        canvas.drawBitmap(bgbitmap,  null ,  thisRect, null);
        canvas.drawBitmap(bitmap,  null ,  thisRect, null);
        didStartDraw = true;
        canvas.restore();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //Exit if its not ready yet.
        if(!shouldDraw) {
            return;
        }

        if(!didStartDraw){
            startCan(canvas);
        }
        else{
            //Time to draw it!
            canvas.save();

            canvas.drawBitmap(bgbitmap,  null ,  thisRect, null);
            canvas.drawBitmap(bitmap,  null ,  thisRect, null);

            canvas.restore();
        }
    }
}
