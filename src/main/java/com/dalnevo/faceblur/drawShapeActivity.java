/*
 * Draws a stroked circle or square outline over the photo and lets one finger move it and a pinch
 * resize it until doBlur locks it. setDraw sizes and places it once, and every later change goes
 * through place, which rebuilds thisRect from a centre, shapeW and mScaleFactor, then redraws.
 * Touches are ignored before setDraw and after doBlur, so thisRect is always set when a gesture
 * reaches place.
 */
package com.dalnevo.faceblur;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Outlines the chosen shape (1 circle, 2 square) over the photo. A finger drags it and a pinch
 * scales it until doBlur fixes it. thisRect is always its current on-screen square.
 */
public class drawShapeActivity extends View {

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
    /**
     * 1 draws an oval inside thisRect; any other value draws the rectangle itself.
     */
    int lastShape = 2;
    RectF thisRect;
    float shapeW = 0;
    /**
     * Multiplier on shapeW that the pinch keeps between 0.2 and 5, so a base side of 80 can range
     * from 16 to 400 pixels.
     */
    float mScaleFactor = 1f;

    private Boolean isDone = false;
    private float lastX;
    private float lastY;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector scaleDetector;

    public drawShapeActivity(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(ContextCompat.getColor(context, R.color.main));

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamped product, for example 4.5 times a pinch step of 1.5 is 6.75, which
                // becomes 5.
                mScaleFactor = Math.max(0.2f, Math.min(mScaleFactor * detector.getScaleFactor(), 5f));
                // Re-placing about the current centre makes the square grow or shrink in place
                // instead of from a corner.
                place(thisRect.centerX(), thisRect.centerY());
                return true;
            }
        });
    }

    /**
     * Only the first call places the shape, a third of the shown photo's shorter side, centred
     * at (viewX, viewY).
     */
    public void setDraw(){
        if(!shouldDraw) {
            shouldDraw = true;
            // For example, a photo shown at 300x240 gives a base side of 80.
            shapeW = Math.min(imgW, imgH) / 3;
            place(viewX, viewY);
        }
    }

    public void setShape(int shape){
        lastShape = shape;
        invalidate();
    }

    /**
     * Stops the shape moving. True when a shape is placed.
     */
    public boolean doBlur(){
        isDone = true;
        return thisRect != null;
    }

    private void place(float centerX, float centerY){
        // With shapeW 80 and mScaleFactor 1.5, half is 60 and the square is 120 wide.
        float half = shapeW * mScaleFactor / 2;
        thisRect = new RectF(centerX - half, centerY - half, centerX + half, centerY + half);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the gesture unconsumed while no shape exists or after it has been
        // fixed.
        if(!shouldDraw || isDone) {
            return false;
        }

        // The detector sees every event first, so isInProgress below reflects a pinch that this
        // same event may have started.
        scaleDetector.onTouchEvent(event);
        // Moves are skipped during a pinch so the fingers' motion does not also drag the shape.
        if(event.getActionMasked() == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress()) {
            // The centre shifts by the finger's travel since the previous event.
            place(thisRect.centerX() + event.getX() - lastX, thisRect.centerY() + event.getY() - lastY);
        }
        // Stored on every event, including the first touch, so the first move is measured from
        // where the finger went down.
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(thisRect == null) {
            return;
        }
        if(lastShape == 1) {
            canvas.drawOval(thisRect, paint);
        }
        else {
            canvas.drawRect(thisRect, paint);
        }
    }
}
