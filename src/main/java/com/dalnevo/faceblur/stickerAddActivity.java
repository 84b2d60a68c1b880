/*
 * Shows the working photo with a sticker over it and, on save, draws the sticker into a full-size
 * copy of the photo. The photo path is built from the directory, name and extension in globals. On
 * the first window focus, or when the background view's height has changed, the photo is decoded
 * and passed to a resizeImgActivity task. That task's result goes to passBitmap, which fits the
 * photo into the background view and scales the sticker asset to half the displayed width.
 * saveBitmap maps the preview's scale, rotation and globals.relX/relY offset onto the full-size
 * photo, then hands the composite to a saveLocally task.
 */
package com.dalnevo.faceblur;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class stickerAddActivity extends AppCompatActivity implements View.OnClickListener {

    ImageView backBtn;
    Button failBtn, saveBtn, resetBtn;
    FrameLayout failWin;

    stickerShapeCanvas viewCanvas;
    stickerBgCanvas bgCanvas;
    public resizeImgActivity asyncTaskResize;
    saveLocally asyncTaskSave;

    FrameLayout loadingWin;

    String photoName, photoExt, dirName, savePath, stickerResPath;

    /**
     * Ensures the back, save and reset listeners are attached only once, after passBitmap has
     * first set up the sticker view.
     */
    Boolean isListening = false;
    /**
     * Measured size of the background view, used as the box the photo is fitted into; a height of
     * 0 means no photo has been loaded yet.
     */
    float thisW = 0;
    float thisH = 0;

    /**
     * Set on the first accepted save tap and never cleared in this class, so later save, reset and
     * back taps are ignored.
     */
    Boolean isSaving = false;

    Bitmap background;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);
        setContentView(R.layout.sticker_add_activity);

        loadingWin = findViewById(R.id.isLoading);
        // The loading overlay stays up until passBitmap finishes.
        showIsLoading(this);

        if (globals.adsEnabled) {
            AdView mAdView = findViewById(R.id.adView);
            AdRequest adRequest =
                    new AdRequest.Builder()
                            .build();
            mAdView.loadAd(adRequest);
        }

        photoName = globals.photoName;
        photoExt = globals.photoExt;
        dirName = globals.dirName;

        bgCanvas = findViewById(R.id.bgcanvas);
        viewCanvas = findViewById(R.id.shapecanvas);

        ContextWrapper cw = new ContextWrapper(getApplicationContext());

        // getDir returns a private directory for the app, creating it if needed; the photo file
        // lives inside it.
        File directory = cw.getDir(dirName, Context.MODE_PRIVATE);

        File file = new File(directory, photoName + photoExt);

        savePath = file.getAbsolutePath();

        failWin = findViewById(R.id.didFail);
        failBtn = findViewById(R.id.button11);

        backBtn = findViewById(R.id.imageView5);
        saveBtn = findViewById(R.id.button10);
        resetBtn = findViewById(R.id.button9);

        // Only the fail button listens at this point; the other buttons are wired in passBitmap
        // once a sticker is ready.
        failBtn.setOnClickListener(this);

        // Path of the chosen sticker inside the high-resolution asset tree: hi-res assets dir,
        // sticker folder, sticker file.
        stickerResPath = globals.assetsDirHiRes + File.separator + globals.stickerDir + File.separator + globals.stickerRes;

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    }

    @Override
    protected void onDestroy(){
        // Drops the callbacks handed to any task so they are not left pointing at this activity.
        if(asyncTaskResize!=null) {
            asyncTaskResize.setListener(null);
        }
        if(asyncTaskSave!=null) {
            asyncTaskSave.setListener(null);
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if(hasFocus == true) {
            // Measured sizes exist only after layout, so loading waits for focus rather than
            // onCreate. It reloads only on the first pass or when the height changed, not every
            // time focus returns.
            if(thisH == 0 || thisH!= bgCanvas.getMeasuredHeight() ) {

                thisW = bgCanvas.getMeasuredWidth();
                thisH = bgCanvas.getMeasuredHeight();

                Options options = new Options();
                options.inPreferredConfig = Config.ARGB_8888;

                // BitmapFactory returns null if the file can't be decoded.
                background = BitmapFactory.decodeFile(savePath, options);

                asyncTaskResize = new resizeImgActivity();
                asyncTaskResize.setListener(new resizeImgActivity.cTaskListener() {
                    @Override
                    public void cTaskFinished(Bitmap result) {
                        // A null result keeps the full-size decoded bitmap as the background.
                        if(result != null) {
                            background = result;
                        }

                        passBitmap();
                    }
                });
                asyncTaskResize.execute(background);
            }
        }
    }

    /**
     * Fits the background inside thisW x thisH without enlarging it, centres it, then sizes the
     * sticker and hands both to the two canvas views. Example: a 4000x3000 photo in a 1080x1500
     * view gives scale 1500/3000 = 0.5, then newW 2000 > 1080, so scale = 1080/4000 = 0.27. That
     * yields 1080x810 at imgX 0, imgY 345.
     */
    public void passBitmap() {
        float tobeW = background.getWidth();
        float tobeH = background.getHeight();
        float imgX = 0;
        float imgY = 0;

        float scale = 1;
        float newW;
        float newH;

        // The photo is taller than the view: fit by height first, then shrink further if the width
        // still overflows.
        if(tobeH > thisH) {
            scale = thisH/tobeH;
            newW = tobeW*scale;

            if(newW > thisW) {
                scale = thisW/tobeW;
            }
        }
        else {
            newW = tobeW*scale;

            if(newW > thisW) {
                scale = thisW/tobeW;
            }
        }

        newW = tobeW*scale;
        newH = tobeH*scale;

        imgX = (thisW-newW)/2;
        // Clamping keeps the image from starting left of or above the view.
        if(imgX<0){imgX = 0;}

        imgY = (thisH-newH)/2;

        if(imgY<0){imgY = 0;}

        bgCanvas.savePath = savePath;
        bgCanvas.bitmap = background;
        bgCanvas.newW = newW;
        bgCanvas.newH = newH;
        bgCanvas.thisX = imgX;
        bgCanvas.thisY = imgY;
        bgCanvas.scale = scale;
        // setBg only takes these values on its first call.
        bgCanvas.setBg();

        // The sticker is read fresh from assets on every call, so earlier resizing is not
        // compounded.
        Bitmap shape = getBitmapFromAsset(this, stickerResPath);

        // Caps very large stickers at half of globals.previewSize, using the width ratio for both
        // sides to keep the aspect ratio. Example: previewSize 800 turns a 1200x600 sticker into
        // 400x200.
        if(shape != null && (shape.getWidth() > globals.previewSize/2.0F || shape.getHeight() > globals.previewSize/2.0F)) {
            Integer ogW = shape.getWidth();
            Integer ogH = shape.getHeight();

            Float ratio = globals.previewSize/2.0F / ogW;

            Integer newShapeW = (int) (ogW * ratio);
            Integer newShapeH = (int) (ogH * ratio);

            Bitmap shapeResized = Bitmap.createScaledBitmap(shape, newShapeW, newShapeH, true);

            if(shapeResized != null){
                shape = shapeResized;
            }
        }

        if(shape != null){
            Float shapeW = shape.getWidth() * scale;
            Float shapeH = shape.getHeight() * scale;

            // the sticker is scaled to half the width of the displayed photo
            Float toFitOnscreen = newW/2;

            // The photo scale applied above cancels out. The sticker ends up newW/2 wide with its
            // aspect ratio kept. Example: newW 1080 gives a width of 540.
            float ratio = toFitOnscreen / shapeW;

            Integer resizeW = Math.round(shapeW * ratio);
            Integer resizeH = Math.round(shapeH * ratio);

            Bitmap newShape = Bitmap.createScaledBitmap(shape, resizeW, resizeH, true);

            if(newShape != null){
                shape = newShape;
            }
        }

        if(shape != null) {
            viewCanvas.bitmap = shape;
            viewCanvas.scale = scale;

            // Placement and bounds are given to the sticker view only while it is not yet drawing,
            // so later calls keep the user's current position.
            if(viewCanvas.shouldDraw == false) {
                viewCanvas.thisW = thisW;
                viewCanvas.thisH = thisH;
                viewCanvas.imgX = imgX;
                viewCanvas.imgY = imgY;
                viewCanvas.imgW = newW;
                viewCanvas.imgH = newH;

                // Centre of the background view in its parent's coordinates, used as the sticker's
                // starting point.
                viewCanvas.viewX = bgCanvas.getX() + thisW/2;
                viewCanvas.viewY = bgCanvas.getY() + thisH/2;

                if(isListening == false) {
                    isListening = true;

                    backBtn.setOnClickListener(this);
                    saveBtn.setOnClickListener(this);
                    resetBtn.setOnClickListener(this);
                }
            }

            viewCanvas.setDraw();
        }
        else {
            // No sticker asset could be read, so the fail window is shown instead.
            showFail(this);
        }

        hideIsLoading(this);
    }

    /**
     * Returns null when the asset can't be opened or decoded; the IOException is swallowed, so
     * callers must check for null.
     */
    public static Bitmap getBitmapFromAsset(Context context, String strName)
    {
        AssetManager assetManager = context.getAssets();

        InputStream istr = null;
        Bitmap bitmap = null;
        try {
            istr = assetManager.open(strName);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
        }

        return bitmap;
    }

    /**
     * Re-decodes the photo at full size rather than using the resized preview, so the saved image
     * keeps the file's resolution.
     */
    public void saveBitmap() {
        showIsLoading(this);

        Options options = new Options();
        options.inPreferredConfig = Config.ARGB_8888;

        background = BitmapFactory.decodeFile(savePath, options);

        Float ogW = (float)background.getWidth();

        // Decoded bitmaps are immutable unless inMutable is set, so the photo is copied onto a new
        // mutable bitmap that the Canvas can draw into.
        Bitmap workingBitmap = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Config.ARGB_8888);
        Canvas canvas = new Canvas(workingBitmap);

        canvas.drawBitmap(background, 0, 0, null);

        Bitmap shape = getBitmapFromAsset(this, stickerResPath);

        Float shapeW = (float)shape.getWidth();
        // Sizes the sticker to half the photo width, matching the preview rule of half the
        // displayed width.
        float ratio = (ogW/2)/shapeW;

        // Converts preview pixels to photo pixels. Example: a 4000-wide photo shown 1080 wide
        // gives about 3.70.
        float ratioToOgW = ogW/bgCanvas.newW;

        Matrix mat = new Matrix();

        // Order matters: scale first, then rotate about the origin, then translate. That way the
        // offset is applied in photo pixels and is not itself scaled or rotated.
        mat.postScale(ratio*viewCanvas.mScaleFactor, ratio*viewCanvas.mScaleFactor);
        mat.postRotate(viewCanvas.mRotationDegrees);
        mat.postTranslate(globals.relX*ratioToOgW, globals.relY*ratioToOgW);

        canvas.drawBitmap(shape, mat, null);

        if(workingBitmap != null){
            asyncTaskSave = new saveLocally(savePath, 0f);
            asyncTaskSave.setListener(new saveLocally.bTaskListener() {
                @Override
                public void bTaskFinished(Boolean didSave) {

                    // On success, globals are flagged, both views stop drawing, and a result of
                    // doshow 2 tells the picker to finish with dosave.
                    if (didSave == true) {

                        globals.didChangeBitmap = true;
                        globals.didWork = true;

                        bgCanvas.clearAll();
                        viewCanvas.clearAll();

                        if (!globals.stickerRes.isEmpty()) {
                            globals.showSave = true;

                            Intent intent = new Intent();
                            intent.putExtra("doshow", 2);
                            setResult(RESULT_OK, intent);
                        }

                        finish();

                    } else {
                        showFail(stickerAddActivity.this);
                    }
                }
            });
            asyncTaskSave.execute(workingBitmap);
        }
        else {
            showFail(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Saving needs a sticker with a positive size in the sticker view and no save already
        // running.
        if (isSaving == false && v.getId() == R.id.button10 && viewCanvas.shapeW > 0 && viewCanvas.shapeH > 0) {
            isSaving = true;

            saveBitmap();
        } else if (failWin.getVisibility() == View.VISIBLE && v.getId() == R.id.button11) {
            finish();
        } else if (isSaving == false && v.getId() == R.id.button9 && viewCanvas != null && resetBtn != null) {
            viewCanvas.resetPic();
        }
        else if (isSaving == false && v.getId() == R.id.imageView5) {
            onBackPressed();
        }
    }

    public void showFail(Activity activity) {
        // Posted to the UI thread so task callbacks can call it whatever thread they run on.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                failWin.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // doshow 1 makes the picker reopen the sticker image list when a sticker has been chosen.
        if (!globals.stickerRes.isEmpty()) {
            Intent intent = new Intent();
            intent.putExtra("doshow", 1);
            setResult(RESULT_OK, intent);
        }

        finish();
    }

    private void hideIsLoading(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                loadingWin.setVisibility(View.GONE);
            }
        });
    }
    private void showIsLoading(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            public void run() {

                loadingWin.setVisibility(View.VISIBLE);
            }
        });
    }
}
