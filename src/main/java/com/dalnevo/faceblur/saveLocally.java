/*
 * A background task that shrinks a bitmap if requested and writes it as PNG to a path, then
 * reports true or false to a listener on the UI thread. With a null path nothing is written and
 * the task reports true.
 */
package com.dalnevo.faceblur;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.FileOutputStream;

public class saveLocally extends AsyncTask<Bitmap, Void, Boolean> {

    private String thisPath = null;
    private int resizeSize = 0;
    private bTaskListener listener;

    /**
     * A resize of 0 or less leaves resizeSize at 0, which makes resize return the bitmap
     * unchanged.
     */
    saveLocally(String passedPath, Float passedResize){
        thisPath = passedPath;

        if(passedResize > 0){
            resizeSize = Math.round(passedResize);
        }
    }

    /**
     * Only shrinks: an image that already fits is returned as is. Example: fitting 3000x2000 into
     * 1000 gives a ratio of 1.5, which is not below 1, so the height becomes (int)(1000/1.5) =
     * 666, giving 1000x666.
     */
    private static Bitmap resize(Bitmap image, int maxWidth, int maxHeight) {
        if (maxHeight > 0 && maxWidth > 0) {
            int width = image.getWidth();
            int height = image.getHeight();
            if(width <= maxWidth && height <= maxHeight){
                return image;
            }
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

    /**
     * The output is PNG, which is lossless, so the quality value has no effect. A failed compress
     * and any exception are reported as false.
     */
    private Boolean saveToDisk(String thisPath, Bitmap thisBit){
        // try-with-resources closes the stream on both success and failure.
        try (FileOutputStream fos = new FileOutputStream(thisPath)) {
            Boolean didWrite = thisBit.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            return didWrite;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected Boolean doInBackground(Bitmap... bitmaps) {

        Bitmap thisBit = resize(bitmaps[0],resizeSize,resizeSize);

        if(thisPath != null){
            if(!saveToDisk(thisPath,thisBit)){
                return false;
            }
        }

        return true;
    }

    /**
     * The null check lets the owner drop a result by clearing the listener, as the blur screen
     * does in onDestroy.
     */
    @Override
    protected void onPostExecute(Boolean didWork) {
        if(listener != null) {
            listener.bTaskFinished(didWork);
        }
    }

    public void setListener(bTaskListener listener) {
        this.listener = listener;
    }

    public interface bTaskListener {
        void bTaskFinished(Boolean didWork);
    }
}
