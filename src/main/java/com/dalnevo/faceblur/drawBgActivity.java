package com.dalnevo.faceblur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

import java.util.ArrayList;

/**
 * Draws the photo like stickerBgCanvas, and cuts it along the placed shape's mask.
 */
public class drawBgActivity extends stickerBgCanvas {

    Bitmap mask;

    private blurEventListener listener;

    public drawBgActivity(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Works off the UI thread. The shape's on-screen square (left and top of rect, side size) is
     * mapped into the photo's pixels and the mask is scaled into it. The listener gets, on the UI
     * thread, the photo's pixels under the mask at index 0 and those outside it at index 1, each
     * the photo's size with the rest transparent; a bitmap that cannot be made is null.
     */
    public void doBlur(RectF rect, float size){
        final Bitmap photo = bitmap;
        final Bitmap shapeMask = mask;
        final RectF shapeRect = new RectF((rect.left - thisX) / scale, (rect.top - thisY) / scale,
                (rect.left - thisX + size) / scale, (rect.top - thisY + size) / scale);

        new Thread(new Runnable() {
            public void run() {
                Bitmap layer = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
                new Canvas(layer).drawBitmap(shapeMask, null, shapeRect, new Paint(Paint.FILTER_BITMAP_FLAG));

                final ArrayList<Bitmap> res = new ArrayList<>();
                res.add(cut(layer, photo, PorterDuff.Mode.SRC_IN));
                res.add(cut(photo, layer, PorterDuff.Mode.DST_OUT));

                post(new Runnable() {
                    public void run() {
                        if (listener != null) {
                            listener.onEventOccurred(res);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * A copy of base with top drawn over it in the given mode, or null if it cannot be made.
     */
    private static Bitmap cut(Bitmap base, Bitmap top, PorterDuff.Mode mode){
        try {
            Bitmap res = base.copy(Bitmap.Config.ARGB_8888, true);
            Paint paint = new Paint();
            paint.setXfermode(new PorterDuffXfermode(mode));
            new Canvas(res).drawBitmap(top, 0, 0, paint);
            return res;
        } catch (RuntimeException | OutOfMemoryError e) {
            return null;
        }
    }

    public void setEventListener(blurEventListener listener) {
        this.listener = listener;
    }

    public interface blurEventListener {
        void onEventOccurred(ArrayList<Bitmap> res);
    }
}
