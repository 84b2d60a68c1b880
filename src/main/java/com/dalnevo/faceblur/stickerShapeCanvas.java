package com.dalnevo.faceblur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Shows the sticker over the photo. A finger drags it, a pinch scales it and two fingers turn it.
 * Nothing is drawn until setDraw is called.
 */
public class stickerShapeCanvas extends View {

    Bitmap bitmap;
    float scale = 1;
    Boolean shouldDraw = false;
    float thisW = 0;
    float thisH = 0;
    float imgX = 0;
    float imgY = 0;
    float imgW = 0;
    float imgH = 0;
    float viewX = 0;
    float viewY = 0;
    float mScaleFactor = 1f;
    float mRotationDegrees = 0f;
    float shapeW = 0;
    float shapeH = 0;

    private Boolean isClearing = false;
    private float centerX;
    private float centerY;
    private float lastX;
    private float lastY;
    private float lastAngle;
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;

    public stickerShapeCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor * detector.getScaleFactor(), 10f));
                return true;
            }
        });
    }

    /**
     * The sticker's size follows the bitmap on every call. Only the first call places it.
     */
    public void setDraw(){
        shapeW = bitmap.getWidth();
        shapeH = bitmap.getHeight();
        if(!shouldDraw) {
            shouldDraw = true;
            resetPic();
        }
        else {
            place();
        }
    }

    /**
     * Back to the start: centred at (viewX, viewY), scale 1, no turn.
     */
    public void resetPic(){
        mScaleFactor = 1f;
        mRotationDegrees = 0f;
        centerX = viewX;
        centerY = viewY;
        place();
    }

    public void clearAll(){
        isClearing = true;
        invalidate();
    }

    /**
     * Scale, then turn about the sticker's top-left corner, then move that corner so the
     * sticker's middle sits at (centerX, centerY): the order stickerAddActivity.saveBitmap uses.
     * relX and relY get the corner's offset from the shown photo's top-left.
     */
    private void place(){
        matrix.setScale(mScaleFactor, mScaleFactor);
        matrix.postRotate(mRotationDegrees);
        float[] middle = {shapeW / 2, shapeH / 2};
        matrix.mapPoints(middle);
        matrix.postTranslate(centerX - middle[0], centerY - middle[1]);
        globals.relX = centerX - middle[0] - imgX;
        globals.relY = centerY - middle[1] - imgY;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(!shouldDraw || isClearing) {
            return false;
        }

        scaleDetector.onTouchEvent(event);
        if(event.getPointerCount() == 2) {
            float angle = (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
            if(event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                mRotationDegrees += angle - lastAngle;
            }
            lastAngle = angle;
        }
        else if(event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            centerX += event.getX() - lastX;
            centerY += event.getY() - lastY;
        }
        lastX = event.getX();
        lastY = event.getY();
        place();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(shouldDraw && !isClearing) {
            canvas.drawBitmap(bitmap, matrix, null);
        }
    }
}
