/*
 * Lets the user place a circle or square over the working photo, run the background view's doBlur
 * on that area, then save the result and its mask before returning RESULT_OK with "shouldMove".
 * When the window gains focus, the photo is decoded from the app's private directory and resized
 * on a background task. passBitmap then fits it into the background view and gives the layout
 * values to the shape view. The blur button chains two saveLocally tasks, result first and then
 * mask. onDestroy detaches every listener so late callbacks can't reach a finished activity.
 */
package com.dalnevo.faceblur;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;

public class standardBlurActivity extends AppCompatActivity implements View.OnClickListener{
    ImageView circle;
    ImageView square;
    Button cancelBtn;
    Button blurBtn;
    drawBgActivity bgCanvas;
    drawShapeActivity viewCanvas;
    FrameLayout loadingWin;
    Bitmap background;
    /**
     * Makes sure the shape, cancel and blur listeners are attached only once, in the first
     * passBitmap; before that, only the fail button responds.
     */
    Boolean isListening = false;
    Button failBtn;
    FrameLayout failWin;
    /**
     * Measured size of the background view; both stay zero until the first focus gain.
     */
    float thisW = 0;
    float thisH = 0;
    /**
     * Set when blurring starts; from then on shape changes, cancel and back are blocked.
     */
    Boolean hitBlur = false;
    AppCompatTextView titleTxt;
    String photoName;
    String photoExt;
    String dirName;
    String savePath;
    String shapeSavePath;
    String shapeSavePath2;
    /**
     * Once true, onClick ignores every tap.
     */
    Boolean didFin = false;
    /**
     * The tasks are kept in fields so onDestroy can clear their listeners.
     */
    public resizeImgActivity asyncTaskResize;
    public saveLocally asyncTaskSave;
    public saveLocally asyncTaskSave2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.standard_blur_activity);
        loadingWin = findViewById(R.id.isLoading);
        // The overlay stays up until passBitmap finishes laying out the image.
        showIsLoading(this);
        circle = findViewById(R.id.circle);
        square = findViewById(R.id.square);
        square.setColorFilter(ContextCompat.getColor(this, R.color.main), PorterDuff.Mode.SRC_IN);
        if(globals.adsEnabled){
            AdView mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
        photoName = globals.photoName;
        photoExt = globals.photoExt;
        dirName = globals.dirName;
        // All three files sit in the private directory named by globals.dirName: the source photo,
        // the result and the mask.
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        /* Path to app dir */
        File directory = cw.getDir(dirName, Context.MODE_PRIVATE);
        File myPath = new File(directory, photoName+photoExt);
        savePath = myPath.getAbsolutePath();
        File myPath2 = new File(directory, globals.shapePhotoName+photoExt);
        shapeSavePath = myPath2.getAbsolutePath();
        File myPath3 = new File(directory, globals.shapePhotoName2+photoExt);
        shapeSavePath2 = myPath3.getAbsolutePath();
        bgCanvas = findViewById(R.id.bgcanvas);
        viewCanvas = findViewById(R.id.shapecanvas);
        cancelBtn = findViewById(R.id.button9);
        blurBtn = findViewById(R.id.button10);
        failWin = findViewById(R.id.didFail);
        failBtn = findViewById(R.id.button11);
        titleTxt = findViewById(R.id.textView3);
        // Only the fail button is wired here; the other listeners wait until the image is laid
        // out.
        failBtn.setOnClickListener(this);
        // Effect 1 shows the standard title; any other value shows the radial one.
        if(globals.currentBlurEffect == 1){
            titleTxt.setText(getString(R.string.standardtxt));
        }
        else {
            titleTxt.setText(getString(R.string.radialtxt));
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    }

    @Override
    protected void onDestroy(){
        // Null listeners stop the resize, save and blur callbacks from touching views after the
        // activity is destroyed.
        if(asyncTaskResize != null) {
            asyncTaskResize.setListener(null);
        }
        if( asyncTaskSave != null) {
            asyncTaskSave.setListener(null);
        }
        if ( asyncTaskSave2 != null) {
            asyncTaskSave2.setListener(null);
        }
        if(bgCanvas != null){
            bgCanvas.setEventListener(null);
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus) {
            // Reloads only on the first focus (thisH still 0) or when the view's measured height
            // has changed; gaining focus again at the same height does nothing.
            if (thisH == 0 || thisH != bgCanvas.getMeasuredHeight()) {
                thisW = bgCanvas.getMeasuredWidth();
                thisH = bgCanvas.getMeasuredHeight();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                background = BitmapFactory.decodeFile(savePath, options);
                asyncTaskResize = new resizeImgActivity();
                asyncTaskResize.setListener(new resizeImgActivity.cTaskListener() {
                    @Override
                    public void cTaskFinished(Bitmap background) {
                        // If resizing returns null, the full-size decoded bitmap is kept and laid
                        // out instead.
                        if (background != null) {
                            standardBlurActivity.this.background = background;
                        }
                        passBitmap();
                    }
                });
                asyncTaskResize.execute(background);
            }
        }
    }

    /**
     * Scales the image down to fit the view, never up, then centres it. Example: in a 1000x800
     * view, a 2000x1000 image first gets 0.8 from its height, but then 1600 > 1000, so scale
     * becomes 0.5. That gives 1000x500 at x 0, y 150. A 500x400 image keeps scale 1 and sits at
     * (250, 200).
     */
    public void passBitmap() {
        float scale = 1f;
        float newW = background.getWidth();
        float newH = background.getHeight();
        if(newH > thisH) {
            scale = thisH / newH;
            if (newW * scale > thisW) {
                scale = thisW / newW;
            }
        } else {
            if (newW > thisW) {
                scale = thisW / newW;
            }
        }
        newW = newW * scale;
        newH = newH * scale;
        float thisX = (thisW - newW) / 2;
        if (thisX < 0) {
            thisX = 0;
        }
        float thisY = (thisH - newH) / 2;
        if (thisY < 0) {
            thisY = 0;
        }
        // The background view receives the bitmap, its fitted size, offset and scale before setBg
        // draws it.
        bgCanvas.savePath = savePath;
        bgCanvas.bitmap = background;
        bgCanvas.newW = newW;
        bgCanvas.newH = newH;
        bgCanvas.thisX = thisX;
        bgCanvas.thisY = thisY;
        bgCanvas.scale = scale;
        bgCanvas.setBg();
        // The shape view's scale is always refreshed, but its bounds and centre are only set while
        // its shouldDraw flag is false.
        viewCanvas.scale = scale;
        if(viewCanvas.shouldDraw == false) {
            viewCanvas.thisW = thisW;
            viewCanvas.thisH = thisH;
            viewCanvas.imgX = thisX;
            viewCanvas.imgY = thisY;
            viewCanvas.imgW = newW;
            viewCanvas.imgH = newH;
            // Centre of the background view in its parent's coordinates.
            viewCanvas.viewX = bgCanvas.getX() + thisW / 2;
            viewCanvas.viewY = bgCanvas.getY() + thisH / 2;
            if(!isListening) {
                isListening = true;
                circle.setOnClickListener(this);
                square.setOnClickListener(this);
                cancelBtn.setOnClickListener(this);
                blurBtn.setOnClickListener(this);
            }
        }
        viewCanvas.setDraw();
        hideIsLoading(this);
    }

    @Override
    public void onClick(View v){
        // Taps are ignored while the overlay is visible or after finishing has begun.
        if (loadingWin.getVisibility() == View.VISIBLE || didFin == true) {
        } else {
            // After a blur attempt, the fail button ends the activity without a result instead of
            // just dismissing the panel.
            if(failWin.getVisibility() == View.VISIBLE && v.getId() == R.id.button11 && hitBlur == true){
                didFin = true;
                finish();
            }
            else {
                // A shape switch happens only when it differs from lastShape and no blur has
                // started. The chosen icon is tinted with the main colour and the other one black.
                if(viewCanvas != null && v.getId() == R.id.circle && viewCanvas.lastShape != 1 && hitBlur == false){
                    circle.setColorFilter(ContextCompat.getColor(this, R.color.main), PorterDuff.Mode.SRC_IN);
                    square.setColorFilter(ContextCompat.getColor(this, R.color.black), PorterDuff.Mode.SRC_IN);
                    viewCanvas.setShape(1);
                } else if(viewCanvas != null && v.getId() == R.id.square && viewCanvas.lastShape != 2 && hitBlur == false){
                    viewCanvas.setShape(2);
                    circle.setColorFilter(ContextCompat.getColor(this, R.color.black), PorterDuff.Mode.SRC_IN);
                    square.setColorFilter(ContextCompat.getColor(this, R.color.main), PorterDuff.Mode.SRC_IN);
                } else if(v.getId() == R.id.button9 && hitBlur == false){
                    onBackPressed();
                } else if(v.getId() == R.id.button10 && hitBlur == false){
                    // hitBlur is set before the work starts, so a second tap can't start another
                    // blur.
                    hitBlur = true;
                    showIsLoading(this);
                    doBlur();
                }
            }
        }
    }

    public void doBlur(){
        // Does nothing unless the bitmap, the shape view and its rectangle all exist.
        if(background != null && viewCanvas != null && viewCanvas.thisRect != null) {
            // The background view's doBlur only runs when the shape view's doBlur returns true.
            // The mask is the bitmap of the icon matching lastShape: 1 is the circle, any other
            // value the square. The size passed is shapeW times mScaleFactor.
            if(viewCanvas.doBlur()){
                if(viewCanvas.lastShape == 1){
                    bgCanvas.mask = ((BitmapDrawable)circle.getDrawable()).getBitmap();
                }
                else {
                    bgCanvas.mask = ((BitmapDrawable)square.getDrawable()).getBitmap();
                }
                bgCanvas.doBlur(viewCanvas.thisRect, (viewCanvas.shapeW * viewCanvas.mScaleFactor));
            }
            bgCanvas.setEventListener(new drawBgActivity.blurEventListener() {
                @Override
                public void onEventOccurred(ArrayList<Bitmap> res) {
                    Bitmap done = res.get(0);
                    Bitmap doneMask = res.get(1);
                    // If either bitmap is null, the fail panel appears and nothing is saved.
                    if(done == null || doneMask == null){
                        showFail(standardBlurActivity.this);
                    }
                    else {
                        // The saves run one after the other. The mask is written only if the
                        // result was written, and closeScene runs only after both succeed.
                        asyncTaskSave = new saveLocally(shapeSavePath, 0f);
                        asyncTaskSave.setListener(new saveLocally.bTaskListener() {
                            @Override
                            public void bTaskFinished(Boolean success) {
                                if(success){
                                    asyncTaskSave2 = new saveLocally(shapeSavePath2, 0f);
                                    asyncTaskSave2.setListener(new saveLocally.bTaskListener() {
                                        @Override
                                        public void bTaskFinished(Boolean success) {
                                            if(success){
                                                closeScene();
                                            }
                                            else {
                                                showFail(standardBlurActivity.this);
                                            }
                                        }
                                    });
                                    asyncTaskSave2.execute(doneMask);
                                }
                                else {
                                    showFail(standardBlurActivity.this);
                                }
                            }
                        });
                        asyncTaskSave.execute(done);
                    }
                }
            });

        }
    }

    /**
     * Hides the overlay and shows the fail panel in one UI-thread Runnable, so background
     * callbacks can call it.
     */
    public void showFail(Activity tmpActivity){
        tmpActivity.runOnUiThread(new Runnable(){
            public void run(){
                hideIsLoading(standardBlurActivity.this);
                failWin.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onBackPressed(){
        // Back does nothing once blurring has started; before that, it finishes without setting a
        // result, so the caller gets RESULT_CANCELED.
        if(hitBlur == false) {
            didFin = true;
            finish();
        }
    }

    /**
     * The caller gets RESULT_OK with "shouldMove" set to true only on this path.
     */
    public void closeScene(){
        Intent resultIntent = new Intent();
        resultIntent.putExtra("shouldMove", true);
        setResult(Activity.RESULT_OK,resultIntent);
        finish();
    }

    private void hideIsLoading(Activity tmpActivity){
        tmpActivity.runOnUiThread(new Runnable(){
            public void run(){
                loadingWin.setVisibility(View.GONE);
            }
        });
    }

    private void showIsLoading(Activity tmpActivity){
        tmpActivity.runOnUiThread(new Runnable(){
            public void run(){
                loadingWin.setVisibility(View.VISIBLE);
            }
        });
    }

}
