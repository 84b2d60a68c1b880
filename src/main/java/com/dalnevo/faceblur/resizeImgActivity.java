/*
 * A background task that scales a bitmap to fit a square of globals.previewSize, keeping its
 * aspect ratio, and passes the result to a listener on the UI thread.
 */
package com.dalnevo.faceblur;

import android.graphics.Bitmap;
import android.os.AsyncTask;

public class resizeImgActivity extends AsyncTask<Bitmap, Void, Bitmap> {

    private cTaskListener listener;

    /**
     * Enlarges as well as shrinks. Example: fitting 4000x3000 into 1000 gives a bitmap ratio of
     * 1.33, which is not below 1, so the height becomes 1000/1.33 = 750, giving 1000x750. A bound
     * of 0 or less returns the image unchanged.
     */
    private static Bitmap resize(Bitmap image, int maxWidth, int maxHeight) {
        if (maxHeight > 0 && maxWidth > 0) {
            int width = image.getWidth();
            int height = image.getHeight();
            float ratioBitmap = (float) width / height;
            float ratioMax = (float) maxWidth / maxHeight;

            int finalWidth = maxWidth;
            int finalHeight = maxHeight;
            if (ratioMax > ratioBitmap) {
                finalWidth = (int) (maxHeight * ratioBitmap);
            } else {
                finalHeight = (int) (maxWidth / ratioBitmap);
            }
            image = Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true);
            return image;
        } else {
            return image;
        }
    }

    @Override
    protected Bitmap doInBackground(Bitmap... bitmap) {

        // previewSize is rounded to whole pixels and used for both bounds.
        int finalSize = Math.round(globals.previewSize);

        return resize(bitmap[0], finalSize, finalSize);
    }

    /**
     * The callback is skipped once the listener has been cleared.
     */
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if(listener != null) {
            listener.cTaskFinished(bitmap);
        }
    }

    public void setListener(cTaskListener listener) {
        this.listener = listener;
    }

    public interface cTaskListener {
        void cTaskFinished(Bitmap rBit);
    }

}
