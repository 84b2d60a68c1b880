/*
 * Shows a photo with a blurred shape image drawn over it, lets the user change the blur strength
 * or switch to the inverse shape, and saves the result over the original file. onCreate builds the
 * three file paths from globals and reads the slider. Once the window has focus,
 * onWindowFocusChanged decodes the photo and both shape images, resizes them one after another in
 * background tasks, and then passBitmap hands everything to the regShapeActivity view. The slider
 * and the inverse button then blur again from the unblurred backups, and the done button
 * composites and saves through saveLocally. The loading window also works as a busy flag that
 * gates input.
 */
package com.dalnevo.faceblur;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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

public class regBlurActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The photo as decoded in onWindowFocusChanged, then replaced by its resized copy; passBitmap
     * sizes the preview from it.
     */
    Bitmap background;
    /**
     * Paths of the two shape images, kept in the same private directory as the photo;
     * shapeSavePath2 is the source for the inverse blur.
     */
    String shapeSavePath2;
    String shapeSavePath;
    AppCompatSeekBar seekbar;
    Button inverseBtn;
    regShapeActivity viewCanvas;
    /**
     * The loading overlay. The slider handler, onClick and onBackPressed check its visibility to
     * decide whether a job is still running.
     */
    FrameLayout loadingWin;
    Button cancelBtn;
    Button doneBtn;
    /**
     * Background colors for the inverse button: mainColor while inverse is on, regColor while it
     * is off.
     */
    Integer mainColor;
    Integer regColor;
    FrameLayout failWin;
    Button failBtn;
    /**
     * Set by the first passBitmap, so the inverse, cancel and done buttons get their listener once
     * and only after the preview is ready.
     */
    Boolean isListening = false;

    String photoName;
    String dirName;
    String photoExt;
    String savePath;
    /**
     * The measured size of the canvas view. A non-zero thisH also tells onWindowFocusChanged that
     * loading has already run for that height.
     */
    float thisW = 0;
    float thisH = 0;

    /**
     * The three resize tasks are chained in onWindowFocusChanged. They are kept in fields so that
     * onDestroy can detach their listeners.
     */
    public resizeImgActivity asyncTaskResize;
    public resizeImgActivity asyncTaskResize2;
    public resizeImgActivity asyncTaskResize3;
    saveLocally asyncTaskSave;

    /**
     * Chooses the source for doBlur: false reads shapeBackupBitmap and true reads
     * shapeBackupBitmap2.
     */
    Boolean isInverse = false;
    /**
     * onCreate and the slider handler keep this between 1 and 25 before it is used.
     */
    Float blurRadius = 0f;
    /**
     * shapebitmap is the overlay that is shown and saved; after loading it holds the latest blur.
     * The Backup fields hold the resized, unblurred shapes, so every blur starts from a clean
     * source rather than an already blurred image.
     */
    Bitmap shapebitmap;
    Bitmap shapeBackupBitmap;
    Bitmap shapebitmap2;
    Bitmap shapeBackupBitmap2;

    /**
     * Set only after a save succeeds; it lets onBackPressed through even while the loading window
     * is up.
     */
    Boolean didBlur = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reg_blur_activity);

        //Show ad
        if(globals.adsEnabled){
            AdView mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

        //Get variables
        photoName = globals.photoName;
        photoExt = globals.photoExt;
        dirName = globals.dirName;

        //Create pathway to photo that was retrieved using the save dir
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        // All three files are in the app-private directory named by globals.dirName. savePath is
        // read for the preview and overwritten on save.
        File directory = cw.getDir(dirName, Context.MODE_PRIVATE);
        File mypath = new File(directory, photoName + photoExt);
        savePath = mypath.getAbsolutePath();

        File mypath2 = new File(directory, globals.shapePhotoName + globals.photoExt);
        shapeSavePath = mypath2.getAbsolutePath();
        File mypath3 = new File(directory, globals.shapePhotoName2 + globals.photoExt);
        shapeSavePath2 = mypath3.getAbsolutePath();

        //Assign variables
        viewCanvas = findViewById(R.id.shapecanvas);
        loadingWin = findViewById(R.id.isLoading);
        seekbar = findViewById(R.id.seekBar);
        inverseBtn = findViewById(R.id.button13);
        cancelBtn = findViewById(R.id.button12);
        doneBtn = findViewById(R.id.button14);
        mainColor = ContextCompat.getColor(this, R.color.main);
        regColor = ContextCompat.getColor(this, R.color.grey);
        failWin = findViewById(R.id.didFail);
        failBtn = findViewById(R.id.button11);
        failBtn.setOnClickListener(this);

        //Get current progress of bar
        // Progress is divided by 4 and clamped to 1..25, the radius range ScriptIntrinsicBlur
        // accepts (above 0, at most 25). For example, 40 gives 10, 200 gives 25 and 0 gives 1.
        blurRadius = seekbar.getProgress()/4f;
        if(blurRadius > 25f){
            blurRadius = 25f;
        }
        if(blurRadius <= 0){
            blurRadius = 1f;
        }

        //Show that loading tool to user
        showIsLoading(regBlurActivity.this);

        // The loading window shown just above stays up until passBitmap hides it, so slider
        // releases and button taps are ignored until then.
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // The blur is redone only when the thumb is released. It runs synchronously on the UI
            // thread here, so running it in onProgressChanged would repeat it for every step.
            public void onStopTrackingTouch(SeekBar seekBar) {
                //Get current progress of bar
                blurRadius = seekbar.getProgress()/4f;
                if(blurRadius > 25f){
                    blurRadius = 25f;
                }
                if(blurRadius <= 0){
                    blurRadius = 1f;
                }

                // While the loading window is showing, either the first load or another blur is
                // still running, so this release is ignored. blurRadius is still updated for the next
                // blur.
                if(loadingWin.getVisibility() != View.GONE) {
                    return;
                }

                //Make sure everything is ready
                if(viewCanvas == null || shapeBackupBitmap == null  || shapeBackupBitmap2 == null || shapebitmap == null){
                    // The backups exist only after the resize tasks have delivered them, so no
                    // blur is attempted during loading or after a failed resize.
                    return;
                }

                // This runs on the UI thread, so runOnUiThread executes the runnable at once: the
                // window is visible during doBlur and hidden right after it.
                showIsLoading(regBlurActivity.this);

                //Blur image
                Bitmap newBit = doBlur(blurRadius);
                if(newBit != null) {
                    shapebitmap = newBit;
                    // The view redraws with the new overlay in the same rectangle that passBitmap
                    // set.
                    viewCanvas.changeBlur(newBit);
                    hideIsLoading(regBlurActivity.this);
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
            }
        });

        //Ignore the orientation sensor
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    }

    /**
     * Back is ignored while loading, unless the fail window is showing or a save has succeeded.
     * Otherwise the activity finishes with shouldMove true and shouldSave false.
     */
    @Override
    public void onBackPressed() {
        if(loadingWin.getVisibility() != View.GONE && failWin.getVisibility() != View.VISIBLE && !didBlur){
            return;
        }

        Intent returnIntent = new Intent();
        returnIntent.putExtra("shouldMove",true);
        returnIntent.putExtra("shouldSave",false);
        setResult(RESULT_OK,returnIntent);
        finish();
    }

    /**
     * Gaining focus is used as the point at which the canvas has been measured. Regaining focus
     * with the same height returns early, while a different height starts a fresh load.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        //only execute once when the imageView is drawn on the screen
        if(hasFocus)
        {
            //Check if we've already done this once
            if(thisH != 0 && thisH == viewCanvas.getMeasuredHeight()){
                return;
            }

            //Assign variables
            thisW = viewCanvas.getMeasuredWidth();
            thisH = viewCanvas.getMeasuredHeight();

            //Get bitmap
            BitmapFactory.Options options = new BitmapFactory.Options();
            // ARGB_8888 matches the four 8-bit channels (U8_4) that the RenderScript blur is
            // created with.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            background = BitmapFactory.decodeFile(savePath, options);
            shapebitmap = BitmapFactory.decodeFile(shapeSavePath, options);
            shapebitmap2 = BitmapFactory.decodeFile(shapeSavePath2, options);

            //Resize image
            asyncTaskResize = new resizeImgActivity();
            // Each resize starts from the previous task's onPostExecute on the UI thread. The
            // three run strictly in order, and the last callback sees all three results.
            asyncTaskResize.setListener(new resizeImgActivity.cTaskListener() {
                @Override
                public void cTaskFinished(Bitmap rBit) {
                    // A null result keeps the previous value, here the full-size decode.
                    if(rBit != null) {
                        background = rBit;
                    }

                    //Resize first shape
                    asyncTaskResize2 = new resizeImgActivity();
                    asyncTaskResize2.setListener(new resizeImgActivity.cTaskListener() {
                        @Override
                        public void cTaskFinished(Bitmap rBit) {
                            if(rBit != null) {
                                shapeBackupBitmap = rBit;
                            }

                            //Resize inverse shape
                            asyncTaskResize3 = new resizeImgActivity();
                            asyncTaskResize3.setListener(new resizeImgActivity.cTaskListener() {
                                @Override
                                public void cTaskFinished(Bitmap rBit) {
                                    // The first blur happens only if the inverse shape resized.
                                    // Otherwise shapebitmap keeps its decoded image and passBitmap
                                    // still shows the preview.
                                    if(rBit != null){
                                        shapeBackupBitmap2 = rBit;

                                        //Set shaped bitmap
                                        shapebitmap = doBlur(blurRadius);
                                        if(shapebitmap == null){
                                            shapebitmap = shapeBackupBitmap;
                                        }
                                    }

                                    //Pass bitmaps to the canvas
                                    passBitmap();
                                }
                            });
                            asyncTaskResize3.execute(shapebitmap2);
                        }
                    });
                    asyncTaskResize2.execute(shapebitmap);
                }
            });
            asyncTaskResize.execute(background);
        }
    }

    /**
     * Always blurs one of the resized backups, chosen by isInverse, at blur's default 0.4 scale.
     * The caller stores the result in shapebitmap.
     */
    public Bitmap doBlur(Float blurRadius){
        if(!isInverse){
            return blur(shapeBackupBitmap,blurRadius,null);
        }
        else {
            return blur(shapeBackupBitmap2,blurRadius,null);
        }
    }

    /**
     * Downscales the image, blurs it with ScriptIntrinsicBlur and returns the small result.
     * Callers draw it stretched over the full image, which softens it further. A radius of 0 or
     * less becomes 7.5, and scale multiplies the 0.4 base. Example: a 1000x750 shape with scale
     * null becomes a 400x300 input, which is blurred and returned at 400x300.
     */
    public Bitmap blur(Bitmap image, Float userR, Float scale) {
        if(userR <= 0){
            userR = 7.5f;
        }

        if(scale == null){
            scale = 0.4f;
        }
        else{
            scale = 0.4f * scale;
        }

        int width = Math.round(image.getWidth() * scale);
        int height = Math.round(image.getHeight() * scale);

        // With filter set to false, the downscale uses nearest-neighbour sampling.
        Bitmap inputBitmap = Bitmap.createScaledBitmap(image, width, height, false);
        // Gives an output bitmap with the input's size and config to back tmpOut.
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);

        RenderScript rs = RenderScript.create(this);
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
        Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
        theIntrinsic.setRadius(userR);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        // The result is copied into outputBitmap before the allocations, the script and the
        // RenderScript context (created anew on each call) are destroyed.
        tmpOut.copyTo(outputBitmap);
        tmpIn.destroy();
        tmpOut.destroy();
        theIntrinsic.destroy();
        rs.destroy();

        return outputBitmap;
    }

    /**
     * Fits the resized photo inside the view without enlarging it and centres it. Example: in a
     * 1080x1400 view, a 1200x1600 photo is too tall, so s = 1400/1600 = 0.875; the width 1050
     * fits, giving 1050x1400 at x 15, y 0. An 800x1200 photo keeps s = 1 and sits at 140, 100.
     */
    public void passBitmap(){
        //Calculate scale,width,height,x,y
        float thisSW = background.getWidth();
        float thisSH = background.getHeight();
        float thisS = 1f;
        if(thisSH > thisH){
            thisS = thisH / thisSH;
            if((thisSW*thisS) > thisW){
                thisS = thisW / thisSW;
            }
        }
        else{
            thisS = thisSW>thisW?thisW/thisSW:1f;
        }
        float imgW = thisSW * thisS;
        float imgH = thisSH * thisS;
        float thisX = (thisW-imgW)/2f;
        if(thisX < 0){
            thisX = 0;
        }
        float thisY = (thisH-imgH)/2f;
        if(thisY < 0){
            thisY = 0;
        }

        // Only the first call hands over bitmaps and geometry, because setDraw below sets
        // shouldDraw. Later calls only redraw and hide the loading window.
        if(!viewCanvas.shouldDraw) {
            viewCanvas.bgbitmap = background;
            viewCanvas.bitmap = shapebitmap;
            viewCanvas.thisW = thisW;
            viewCanvas.thisH = thisH;
            viewCanvas.imgX = thisX;
            viewCanvas.imgY = thisY;
            viewCanvas.imgW = imgW;
            viewCanvas.imgH = imgH;
            viewCanvas.imgScale = thisS;

            if(!isListening) {

                isListening = true;

                //Init face btns
                inverseBtn.setOnClickListener(this);
                cancelBtn.setOnClickListener(this);
                doneBtn.setOnClickListener(this);
            }
        }

        viewCanvas.setDraw();

        //Hide loading tool
        hideIsLoading(regBlurActivity.this);
    }

    /**
     * Clearing the listeners makes each task's onPostExecute skip its callback. Results that
     * arrive after destroy then neither touch this activity's views nor start the next resize.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        //Cancel async task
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

    /**
     * Every branch except the fail button requires the loading window to be gone, so taps while
     * busy are dropped.
     */
    @Override
    public void onClick(View v) {

        //Toggle inverse blur
        if(loadingWin.getVisibility() == View.GONE && v.getId() == R.id.button13)
        {
            showIsLoading(regBlurActivity.this);

            // Flipping isInverse makes doBlur switch to the other backup, blurred at the current
            // radius.
            if(isInverse){
                isInverse = false;
            }
            else{
                isInverse = true;
            }

            Bitmap newBit = doBlur(blurRadius);
            if(newBit != null) {
                shapebitmap = newBit;
                viewCanvas.changeBlur(newBit);
                // highLightBtn sets the window visible and hideIsLoading then sets it gone. On the
                // UI thread both run at once in this order, so the window ends up hidden.
                highLightBtn(regBlurActivity.this);
                hideIsLoading(regBlurActivity.this);
            }
        }
        else if(loadingWin.getVisibility() == View.GONE && v.getId() == R.id.button12)
        {
            onBackPressed();
        }
        else if(loadingWin.getVisibility() == View.GONE && v.getId() == R.id.button14)
        {
            doBlurSave();
        }

        //Button on the fail window
        else if(failWin.getVisibility() == View.VISIBLE && v.getId() == R.id.button11)
        {
            // The fail window is visible, so onBackPressed gets past its loading check and
            // finishes.
            showIsLoading(regBlurActivity.this);
            onBackPressed();
        }
    }

    /**
     * Composites at the photo's full decoded size. The original is drawn first, then the blurred
     * shapebitmap stretched over the whole image. saveLocally is given a resize of 0, so it keeps
     * that size and writes a PNG over savePath. Success sets the globals flags and finishes with
     * shouldSave true; failure shows the fail window.
     */
    public void doBlurSave(){
        showIsLoading(regBlurActivity.this);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        final Bitmap baseBit = BitmapFactory.decodeFile(savePath, options);

        // Without an overlay there is nothing to save, so the loading window is hidden and the
        // screen stays as it was.
        if(shapebitmap == null){
            hideIsLoading(regBlurActivity.this);
            return;
        }

        Bitmap bmOverlay = Bitmap.createBitmap(baseBit.getWidth(), baseBit.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(baseBit, 0, 0, null);
        canvas.drawBitmap(shapebitmap, null ,  new RectF(0, 0, baseBit.getWidth(), baseBit.getHeight()), null);

        asyncTaskSave = new saveLocally(savePath,0f);
        asyncTaskSave.setListener(new saveLocally.bTaskListener() {
            @Override
            public void bTaskFinished(Boolean worked) {
                if(worked) {
                    globals.didChangeBitmap = true;
                    globals.didWork = true;
                    didBlur = true;
                    shouldSave();
                }
                else{
                    showFail(regBlurActivity.this);
                }
            }
        });
        asyncTaskSave.execute(bmOverlay);
    }

    /**
     * Reached only after a successful write; both extras are true.
     */
    public void shouldSave(){
        Intent returnIntent = new Intent();
        returnIntent.putExtra("shouldMove",true);
        returnIntent.putExtra("shouldSave",true);
        setResult(RESULT_OK,returnIntent);
        finish();
    }

    /**
     * Replaces the loading window with the fail window, whose button leads back through
     * onBackPressed.
     */
    public void showFail(final Activity activity){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideIsLoading(regBlurActivity.this);
                failWin.setVisibility(View.VISIBLE);
            }
        });
    }

    //Hide Loading
    private void hideIsLoading(final Activity activity){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingWin.setVisibility(View.GONE);
            }
        });
    }

    //Show Loading
    private void showIsLoading(final Activity activity){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingWin.setVisibility(View.VISIBLE);
            }
        });
    }

    //Highlight tool
    private void highLightBtn(final Activity activity){
        // isInverse is copied into a final local so the posted code uses the value at the time of
        // the call.
        final Boolean isIn = isInverse;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Highlight view
                if(isIn){
                    inverseBtn.setBackgroundColor(mainColor);
                }
                else{
                    inverseBtn.setBackgroundColor(regColor);
                }

                //Show loading tool
                loadingWin.setVisibility(View.VISIBLE);
            }
        });
    }
}
