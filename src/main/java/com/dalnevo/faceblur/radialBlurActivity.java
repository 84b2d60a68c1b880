/*
 * Overlays a swirled and blurred version of a shape image on a background photo, lets the user
 * tune the effect with a slider and an inverse toggle, and writes the combined result back over
 * the photo file. Once the canvas view has been measured, the photo and two shape images are
 * decoded from the app's private directory and resized one after another. Then the first swirl and
 * blur is computed and handed to the canvas by passBitmap. Each later change recomputes the effect
 * from the stored resized shapes, so blur never stacks. The activity finishes with a result
 * telling the caller whether the photo was saved.
 */
package com.dalnevo.faceblur;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageSwirlFilter;

public class radialBlurActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Custom drawing view that receives the background, the current effect bitmap and the
     * placement computed in passBitmap.
     */
    regShapeActivity viewCanvas;

    /**
     * Overlay shown while work runs; the slider and action-button handlers start new work only
     * while it is GONE.
     */
    FrameLayout loadingWin;

    /**
     * Shown after a failed save; while it is visible, both its button and the back key leave the
     * screen.
     */
    FrameLayout failWin;
    Button failBtn;



    /**
     * Set the first time passBitmap hands data to the canvas, so the three action buttons get
     * their click listener only once even if passBitmap runs again.
     */
    Boolean isListening = false;

    /**
     * Resized, unswirled shape images; getSwirl picks the first normally and the second in inverse
     * mode, so every recomputation starts from an unblurred image.
     */
    Bitmap shapeBackupBitmap;
    Bitmap shapeBackupBitmap2;

    Bitmap background;

    /**
     * shapebitmap holds the current swirled and blurred shape, which is shown on the canvas and
     * drawn over the full photo on save; shapebitmap2 only holds the decoded second shape before
     * resizing.
     */
    Bitmap shapebitmap;
    Bitmap shapebitmap2;

    AppCompatSeekBar seekbar;

    GPUImageSwirlFilter thisFilter;
    GPUImage mGPUImage;

    /**
     * Measured canvas size; a height of zero means the images have not been loaded yet.
     */
    float thisW = 0;
    float thisH = 0;


    Button inverseBtn;
    Button cancelBtn;
    Button doneBtn;

    Integer mainColor;
    Integer regColor;


    Boolean isInverse = false;

    /**
     * Both values come from the one slider; see onCreate for the mapping.
     */
    Float swirlRadius = 0F;
    Float blurRadius = 0F;

    /**
     * Absolute paths in the private directory; the photo path is also where the combined result is
     * saved.
     */
    String savePath;
    String dirName;
    String photoName;
    String photoExt;
    String shapeSavePath;
    String shapeSavePath2;

    /**
     * Set after a successful save so onBackPressed still finishes while the loading overlay is
     * showing.
     */
    Boolean didBlur = false;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.radial_blur_activity);


        if(globals.adsEnabled){
            AdView mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }


        loadingWin = findViewById(R.id.isLoading);
        showIsLoading(radialBlurActivity.this);

        photoName = globals.photoName;
        photoExt = globals.photoExt;
        dirName = globals.dirName;



        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        // getDir creates the private directory if it does not exist yet.
        File directory = cw.getDir(dirName, Context.MODE_PRIVATE);
        File mypath = new File(directory, photoName + photoExt);
        File shapemypath = new File(directory, globals.shapePhotoName + globals.photoExt);
        File shapemypath2 = new File(directory, globals.shapePhotoName2 + globals.photoExt);
        savePath = mypath.getAbsolutePath();
        shapeSavePath = shapemypath.getAbsolutePath();
        shapeSavePath2 = shapemypath2.getAbsolutePath();



        seekbar = findViewById(R.id.seekBar);



        inverseBtn = findViewById(R.id.button13);
        cancelBtn = findViewById(R.id.button12);
        doneBtn = findViewById(R.id.button14);

        mainColor = ContextCompat.getColor(this, R.color.main);
        regColor = ContextCompat.getColor(this, R.color.grey);

        failWin = findViewById(R.id.didFail);
        failBtn = findViewById(R.id.button11);
        failBtn.setOnClickListener(this);

        // The filter instance is kept so its radius can be changed later and the same GPUImage
        // reapplies it.
        thisFilter = new GPUImageSwirlFilter();
        mGPUImage = new GPUImage(this);
        mGPUImage.setFilter(thisFilter);



        viewCanvas = findViewById(R.id.shapecanvas);


        // Slider progress drives both effects: swirl is progress/75 clamped to 0.05..1, and blur
        // is progress/4 capped at 25, with zero becoming 1. For example, progress 30 gives swirl
        // 0.4 and blur 7.5, progress 0 gives 0.05 and 1, and progress 100 gives 1 and 25.
        swirlRadius = seekbar.getProgress()/75f;
        if(swirlRadius > 1){
            swirlRadius = 1F;
        }
        if(swirlRadius < .05){
            swirlRadius = .05F;
        }

        blurRadius = seekbar.getProgress()/4f;
        if(blurRadius > 25){
            blurRadius = 25F;
        }
        if(blurRadius <= 0){
            blurRadius = 1F;
        }


        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Same mapping as in onCreate; the effect is only recomputed when the finger is
                // lifted, not on every progress change.
                swirlRadius = seekbar.getProgress()/75f;
                if(swirlRadius > 1){
                    swirlRadius = 1F;
                }
                if(swirlRadius < .05){
                    swirlRadius = .05F;
                }
                blurRadius = seekbar.getProgress()/4f;
                if(blurRadius > 25){
                    blurRadius = 25F;
                }
                if(blurRadius <= 0){
                    blurRadius = 1F;
                }


                // Skips the update while another operation is loading or before the resized shapes
                // exist.
                if(loadingWin.getVisibility() == View.GONE && shapeBackupBitmap != null && shapeBackupBitmap2 != null && shapebitmap != null) {
                    showIsLoading(radialBlurActivity.this);
                    thisFilter.setRadius(swirlRadius);
                    // No image is set here: the filter is reapplied to whichever shape getSwirl
                    // last gave GPUImage, so the current inverse choice is kept.
                    Bitmap newSwirl = mGPUImage.getBitmapWithFilterApplied();

                    if (newSwirl != null) {
                        Bitmap tempBit = doBlur(blurRadius, newSwirl);

                        if (tempBit != null) {

                            // Stored so that a later save draws the same effect that is shown.
                            shapebitmap = tempBit;
                            viewCanvas.changeBlur(tempBit);
                            hideIsLoading(radialBlurActivity.this);

                        }
                    }
                }



            }
        });


        hideIsLoading(radialBlurActivity.this);
    }
    //Only allow going back when not loading, after a failure or once the blur is saved
    @Override
    public void onBackPressed() {
        if(loadingWin.getVisibility() == View.GONE || failWin.getVisibility() == View.VISIBLE || didBlur){
            // The result asks the caller to move on without saving.
            Intent i = new Intent();
            i.putExtra("shouldMove", true);
            i.putExtra("shouldSave", false);
            setResult(RESULT_OK, i);
            finish();
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus){
            if(viewCanvas != null){
                // Loads the first time, and again whenever the canvas height changes, because the
                // fit computed in passBitmap depends on that size.
                if(thisH == 0 || thisH != viewCanvas.getMeasuredHeight()){

                    thisW = viewCanvas.getMeasuredWidth();
                    thisH = viewCanvas.getMeasuredHeight();


                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    background = BitmapFactory.decodeFile(savePath,bitmapOptions);

                    shapebitmap = BitmapFactory.decodeFile(shapeSavePath,bitmapOptions);
                    shapebitmap2 = BitmapFactory.decodeFile(shapeSavePath2,bitmapOptions);



                    // The resizes are chained: each next task is created and started only inside
                    // the previous one's callback, so the background, then the first shape, then
                    // the second shape are processed in order. The swirl and passBitmap run only
                    // after all three finish, and a null result keeps the decoded bitmap.
                    asyncTaskResize = new resizeImgActivity();
                    asyncTaskResize.setListener(new resizeImgActivity.cTaskListener() {

                        @Override
                        public void cTaskFinished(Bitmap theBitmap) {
                            if(theBitmap != null){
                                background = theBitmap;
                            }
                            asyncTaskResize2 = new resizeImgActivity();
                            asyncTaskResize2.setListener(new resizeImgActivity.cTaskListener() {
                                @Override
                                public void cTaskFinished(Bitmap theBitmap) {
                                    if (theBitmap != null) {
                                        shapeBackupBitmap = theBitmap;

                                    }

                                    asyncTaskResize3 = new resizeImgActivity();
                                    asyncTaskResize3.setListener(new resizeImgActivity.cTaskListener() {
                                        @Override
                                        public void cTaskFinished(Bitmap theBitmap) {
                                            if (theBitmap != null) {
                                                shapeBackupBitmap2 = theBitmap;

                                                // The initial effect is built only when the second
                                                // shape resized successfully; passBitmap runs either
                                                // way.
                                                Bitmap newSwirl = getSwirl();

                                                if (newSwirl != null) {
                                                    Bitmap tempBit = doBlur(blurRadius, newSwirl);

                                                    if (tempBit != null) {

                                                        shapebitmap = tempBit;

                                                    }
                                                }
                                            }
                                            passBitmap();
                                        }
                                    });
                                    asyncTaskResize3.execute(shapebitmap2);

                                }



                            });

                            // shapebitmap still holds the decoded first shape here; it is replaced
                            // by the blurred result only in the last callback.
                            asyncTaskResize2.execute(shapebitmap);
                        }
                    });
                    asyncTaskResize.execute(background);

                }
            }
        }
    }

    public resizeImgActivity asyncTaskResize;
    public resizeImgActivity asyncTaskResize2;
    public resizeImgActivity asyncTaskResize3;


    /**
     * Returns null for a null input, otherwise the blur at the default 0.4 scale.
     */
    public Bitmap doBlur( Float amount, Bitmap theBitmap){

        if(theBitmap == null){
            return theBitmap;
        }
        else{
            theBitmap = blur(theBitmap, amount, null);

        }
        return theBitmap;
    }

    /**
     * Shrinks the image, then blurs it with RenderScript's intrinsic Gaussian blur. The result
     * stays at the reduced size, so callers stretch it when drawing. With no scaleFactor the scale
     * is 0.4, so a 1000x800 bitmap is blurred at 400x320.
     */
    public Bitmap blur(Bitmap image, Float amount, Float scaleFactor) {


        Float radius;

        // A radius of zero or less falls back to 7.5. A null amount would fail when unboxed, but
        // doBlur is only given blurRadius, which is never null.
        if(amount > 0){
            radius = amount;
        }
        else{
            radius = 7.5f;
        }

        Float scale;

        if(scaleFactor != null){

            scale = scaleFactor * 0.4f;
        }
        else{

            scale = 0.4f;
        }

        int width = Math.round(image.getWidth() * scale);
        int height = Math.round(image.getHeight() * scale);

        Bitmap inputBitmap = Bitmap.createScaledBitmap(image, width, height, false);
        // Gives an output bitmap of the same size and config as the scaled input for the second
        // allocation.
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);

        RenderScript rs = RenderScript.create(radialBlurActivity.this);
        // U8_4 matches the four 8-bit channels of ARGB_8888 bitmaps.
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
        Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
        // ScriptIntrinsicBlur accepts radii above 0 up to 25, which the clamps on blurRadius stay
        // within.
        theIntrinsic.setRadius(radius);
        theIntrinsic.setInput(tmpIn);

        theIntrinsic.forEach(tmpOut);

        tmpOut.copyTo(outputBitmap);
        // The RenderScript context and its objects are created and destroyed on every call, so
        // nothing is kept between blurs.
        tmpIn.destroy();
        tmpOut.destroy();
        theIntrinsic.destroy();
        rs.destroy();
        return outputBitmap;
    }


    /**
     * Loads the shape for the current inverse mode into GPUImage and applies the swirl at the
     * current radius; because the image stays set, the slider handler can reapply the filter
     * without setting it again.
     */
    public Bitmap getSwirl(){

        if(!isInverse){
            mGPUImage.setImage(shapeBackupBitmap);
        }
        else {
            mGPUImage.setImage(shapeBackupBitmap2);
        }
        thisFilter.setRadius(swirlRadius);

        return mGPUImage.getBitmapWithFilterApplied();


    }


    /**
     * Fits the background inside the canvas, centres it, and hands bitmaps and placement to the
     * canvas. Example: a 2000x1000 photo in a 1000x1500 canvas already fits by height, so the
     * width rule gives scale 0.5, size 1000x500 and offset (0, 500). An 800x2000 photo gives scale
     * 0.75, size 600x1500 and offset (200, 0).
     */
    public void passBitmap(){


        float origwidth = background.getWidth();
        float origheight = background.getHeight();

        float seekHeight = thisH;
        float seekWidth = thisW;

        float newwidth = 0;
        float newheight = 0;

        // Scale starts at 1 and is only ever reduced, so smaller photos are never enlarged.
        float xscale = 1;
        if(origheight > seekHeight){

            xscale = seekHeight / origheight;
            if((newwidth = (xscale * origwidth)) > seekWidth){
                xscale = seekWidth / origwidth;
            }
        }
        else{
            if((xscale * origwidth) > seekWidth){
                xscale = seekWidth / origwidth;
            }
        }

        newheight = (xscale * origheight);
        newwidth = (xscale * origwidth);

        // The offsets centre the scaled photo, and the clamps keep them from going negative.
        float seekcx = (seekWidth - newwidth)/2;
        if( seekcx < 0){seekcx = 0;}
        float seekcy = (thisH - newheight)/2;
        if( seekcy < 0){seekcy = 0;}


        // Canvas fields are only set while it is not already drawing; setDraw is called in both
        // cases.
        if(!viewCanvas.shouldDraw){
            viewCanvas.bgbitmap = background;
            viewCanvas.bitmap = shapebitmap;
            viewCanvas.thisW = thisW;
            viewCanvas.thisH = thisH;

            viewCanvas.imgX = seekcx;
            viewCanvas.imgY = seekcy;
            viewCanvas.imgW = newwidth;
            viewCanvas.imgH = newheight;
            viewCanvas.imgScale = xscale;

            // The buttons get listeners only here, so they cannot act before the canvas has its
            // data.
            if(!isListening){
                isListening = true;
                inverseBtn.setOnClickListener(radialBlurActivity.this);
                cancelBtn.setOnClickListener(radialBlurActivity.this);
                doneBtn.setOnClickListener(radialBlurActivity.this);
            }
        }
        viewCanvas.setDraw();

        hideIsLoading(radialBlurActivity.this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes this activity's callbacks from each task that was started.
        if(asyncTaskResize != null) {
            asyncTaskResize.setListener(null);
        }
        if(asyncTaskResize2 != null) {
            asyncTaskResize2.setListener(null);
        }
        if(asyncTaskResize3 != null) {
            asyncTaskResize3.setListener(null);
        }
        if(asyncTaskSave != null) {
            asyncTaskSave.setListener(null);
        }

    }
    @Override
    public void onClick(final View v) {
        // All three action buttons are ignored while the loading overlay is visible.
        if(loadingWin.getVisibility() == View.GONE && v.getId() == R.id.button13){
            showIsLoading(radialBlurActivity.this);

            // Switching mode recomputes the effect from the other stored shape at the current
            // swirl and blur radius.
            if(isInverse == true){
                isInverse = false;
            }
            else{
                isInverse = true;
            }

            Bitmap newSwirl = getSwirl();

            if(newSwirl != null){

                Bitmap tempBit = doBlur(blurRadius , newSwirl);

                if(tempBit != null) {

                    shapebitmap = tempBit;
                    viewCanvas.changeBlur(tempBit);
                    // highLightBtn also makes the loading overlay visible, so hideIsLoading must
                    // come after it to leave the overlay hidden.
                    highLightBtn(radialBlurActivity.this);
                    hideIsLoading(radialBlurActivity.this);

                }
            }
        }
        else if(loadingWin.getVisibility() == View.GONE && v.getId() == R.id.button12){
            onBackPressed();
        }
        else if(loadingWin.getVisibility() == View.GONE && v.getId() == R.id.button14){
            doBlurSave();
        }
        else if(failWin.getVisibility() == View.VISIBLE && v.getId() == R.id.button11){
            // onBackPressed allows leaving here because the failure window is visible.
            showIsLoading(radialBlurActivity.this);
            onBackPressed();
        }
    }

    /**
     * Re-decodes the full-size photo, draws the current effect stretched over its whole area, and
     * saves the combined bitmap to the photo path. Success finishes with a save request, and
     * failure shows the failure window. Without an effect bitmap it only hides the overlay.
     */
    public void doBlurSave() {
        showIsLoading(radialBlurActivity.this);

        BitmapFactory.Options bitmapsaveOptions = new BitmapFactory.Options();
        bitmapsaveOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap saveBitmap = BitmapFactory.decodeFile(savePath,bitmapsaveOptions);

        if( shapebitmap != null){
            Bitmap canvasBitmap = Bitmap.createBitmap(saveBitmap.getWidth(), saveBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas comboImage = new Canvas(canvasBitmap);
            comboImage.drawBitmap(saveBitmap, 0f, 0f, null);
            // A null source rect with this destination stretches the reduced blurred bitmap to the
            // photo's full size.
            comboImage.drawBitmap(shapebitmap, null, new RectF(0f, 0f, saveBitmap.getWidth(), saveBitmap.getHeight()), null);

            asyncTaskSave = new saveLocally(savePath, 0f);
            asyncTaskSave.setListener(new saveLocally.bTaskListener() {
                @Override
                public void bTaskFinished(Boolean isDone) {

                    if (isDone) {

                        // Globals record the change for the rest of the app; didBlur lets back
                        // handling finish even though the overlay is still shown.
                        globals.didChangeBitmap = true;
                        globals.didWork = true;
                        didBlur = true;
                        shouldSave();
                    } else {
                        showFail(radialBlurActivity.this);
                    }
                }
            });
            // call AsyncTask to perform background operations
            asyncTaskSave.execute(canvasBitmap);
        }
        else{
            hideIsLoading(radialBlurActivity.this);
        }


    }
    saveLocally asyncTaskSave;

    /**
     * The result tells the caller to move on and to save.
     */
    public void shouldSave(){
        Intent i = new Intent();
        i.putExtra("shouldMove", true);
        i.putExtra("shouldSave", true);
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Hides the loading overlay before showing the failure window, so only the failure button is
     * active afterwards.
     */
    public void showFail(Activity thisActivity){

        thisActivity.runOnUiThread(new Runnable() {
            public void run() {
                hideIsLoading(radialBlurActivity.this);
                failWin.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideIsLoading(Activity thisActivity){


        // runOnUiThread runs at once on the UI thread and posts otherwise, so these overlay
        // helpers can be called from any thread.
        thisActivity.runOnUiThread(new Runnable() {
            public void run() {

                loadingWin.setVisibility(View.GONE);
            }
        });
    }
    private void showIsLoading(Activity thisActivity){


        thisActivity.runOnUiThread(new Runnable() {
            public void run() {

                loadingWin.setVisibility(View.VISIBLE);
            }
        });
    }

    private void highLightBtn(Activity thisActivity){

        // Copies the mode at call time so the button is coloured for that value even if isInverse
        // changes before the posted code runs.
        final Boolean isInverse2 = isInverse;

        thisActivity.runOnUiThread(new Runnable() {
            public void run() {

                if(isInverse2){
                    inverseBtn.setBackgroundColor(mainColor);
                }
                else{
                    inverseBtn.setBackgroundColor(regColor);
                }

                // Leaves the overlay visible; the caller hides it afterwards.
                loadingWin.setVisibility(View.VISIBLE);
            }
        });
    }

}
