/*
 * Offers the picture stored in the app's external pictures directory for sharing or for adding to
 * the gallery, and asks once for a store rating after either one succeeds. onCreate binds every
 * button to onClick, loads the saved "didAskForRate" flag, and shows the failure panel when
 * storage can't be read or write permission is missing. onClick ignores taps while the loading
 * overlay is visible. While the rating panel is open, only its two buttons respond. Every overlay
 * and panel change is posted through runOnUiThread, so the media-scan callback can use the same
 * helpers.
 */
package com.dalnevo.faceblur;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

public class saveRequestActivity extends AppCompatActivity implements View.OnClickListener{
    File tmpFile;
    AppCompatTextView textDesc;
    /**
     * Set once the media scan completes; after that the save button only opens an image viewer
     * instead of scanning again.
     */
    Boolean thisAdded = false;
    FrameLayout loadingWin;
    FrameLayout failWin;
    FrameLayout ratewin;
    Button sharebtn;
    Button cancelBtn;
    Button savetogalbtn;
    Button failBtn;
    Button rateYes;
    Button rateNo;
    /**
     * Matched in onActivityResult to recognise the return from the share chooser.
     */
    Integer SHARE_REQUEST_CODE = 1;
    /**
     * In-memory copy of the persisted flag, so askForRating shows the panel at most once.
     */
    Boolean didAskForRate = false;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.save_activity);
        loadingWin = findViewById(R.id.isLoading);
        // The overlay covers the screen while views are bound and is hidden again further down in
        // onCreate.
        showIsLoading(this);
        if(globals.adsEnabled){
            AdView mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
        // The preferences file name is the app name plus "pref"; the rating flag lives there, so
        // it survives restarts.
        pref = getApplicationContext().getSharedPreferences(getString(R.string.app_name)+"pref", MODE_PRIVATE);
        didAskForRate = pref.getBoolean("didAskForRate", false);
        cancelBtn = findViewById(R.id.cancelbtn);
        sharebtn = findViewById(R.id.sharebtn);
        savetogalbtn = findViewById(R.id.savetogalbtn);
        textDesc = findViewById(R.id.textView6);
        failWin = findViewById(R.id.didFail);
        failBtn = findViewById(R.id.button11);
        rateYes = findViewById(R.id.button19);
        rateNo = findViewById(R.id.button20);
        ratewin = findViewById(R.id.ratewin);
        sharebtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        savetogalbtn.setOnClickListener(this);
        failBtn.setOnClickListener(this);
        rateYes.setOnClickListener(this);
        rateNo.setOnClickListener(this);
        String realAppName = getString(R.string.app_name);
        String rateme = getString(R.string.ratemetxt);
        // Puts the app's name in place of the "{appname}" placeholder in the rating prompt.
        rateme = rateme.replace("{appname}", realAppName);
        ((AppCompatTextView) findViewById(R.id.ratetxt)).setText(rateme);
        hideIsLoading(this);
        // Error 3 applies when storage is neither mounted nor mounted read-only, or when write
        // permission is not granted; the panel is shown but the activity stays open.
        if(!isExternalStorageReadable() || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            errorInform(true, 3);
        }
        // Only the path is built here; share and save both use this file.
        tmpFile = getLocalBitmapFile();
    }

    /**
     * The flag is written with apply() before the panel appears, so the prompt will not return
     * even if the user dismisses it or leaves.
     */
    public void askForRating(){
        if(!didAskForRate){
            didAskForRate = true;
            editor = pref.edit();
            editor.putBoolean("didAskForRate", didAskForRate);
            editor.apply();
            showRateWin(this);
        }
    }

    /**
     * Hides the rating panel and shows the overlay; onResume hides the overlay again when the user
     * comes back from the store.
     */
    public void goRate(Activity ctx){
        closeRateWin(this);
        showIsLoading(this);
        if(globals.isGooglePlay){
            goToGooglePlay();
        }
        else{
            goToAmazon();
        }
    }

    public void goToGooglePlay() {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store page off the back stack. From Lollipop on, NEW_DOCUMENT opens
        // it as a separate task; older versions use the deprecated CLEAR_WHEN_TASK_RESET flag
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }
        else{
            //noinspection deprecation
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }
        // Tries the store app's scheme first and falls back to the web page. If neither resolves,
        // nothing is launched and onResume won't run, so the overlay is hidden here.
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
            } catch (ActivityNotFoundException e2) {
                hideIsLoading(this);
            }
        }

    }

    /**
     * Same two-step fallback as goToGooglePlay: the store app's scheme first, then the web page,
     * and the overlay is hidden if both fail.
     */
    public void goToAmazon() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName())));
            } catch (ActivityNotFoundException e2) {
                hideIsLoading(this);
            }
        }
    }

    public void showRateWin(Activity ctx){
        ctx.runOnUiThread(new Runnable() {
            public void run() {
                ratewin.setVisibility(View.VISIBLE);
            }
        });
    }

    public void closeRateWin(Activity ctx){
        ctx.runOnUiThread(new Runnable(){
            public void run(){
                ratewin.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Clears the overlay left showing after launching the store, the gallery or a viewer, once the
     * user returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(loadingWin.getVisibility() == View.VISIBLE){
            hideIsLoading(this);
        }
    }

    /**
     * A read-only mount also counts as readable; write access is checked separately through the
     * permission test in onCreate.
     */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Builds the path only, from globals.tmpName and globals.photoExt; it does not create the file
     * or check that it exists.
     */
    public File getLocalBitmapFile() {
        return new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), globals.tmpName+globals.photoExt);
    }

    /**
     * Broadcasts a media-scanner request carrying a file URI for the given path.
     */
    private void galleryAddPic(String loc) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(loc);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    private void showIsLoading(Activity ctx){
        ctx.runOnUiThread(new Runnable(){
            public void run(){
                loadingWin.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideIsLoading(Activity ctx){
        ctx.runOnUiThread(new Runnable(){
            public void run(){
                loadingWin.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Scans the single path as PNG so it enters the media store. The callback may arrive off the
     * main thread. It marks thisAdded, opens an image viewer in a new task, asks for a rating and
     * hides the overlay through the UI-thread helper.
     */
    public void savePhotoToGallery(String path){
        showIsLoading(this);
        MediaScannerConnection.scanFile(this,
                new String[] {path}, new String[] {"image/png"},
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        thisAdded = true;
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setType("image/*");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        askForRating();
                        hideIsLoading(saveRequestActivity.this);
                    }
                });
    }

    /**
     * Below API 23 a file URI is shared. From 23 on, a FileProvider content URI is used instead,
     * and read/write access is granted to every package that can handle an image/png ACTION_SEND,
     * plus grant flags on the intent itself.
     */
    public void sharePhoto(){
        Uri share_uri = Uri.fromFile(tmpFile);
        if (Build.VERSION.SDK_INT >= 23) {
            share_uri = FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), tmpFile);
        }
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/png");
        if (Build.VERSION.SDK_INT >= 23) {
            for (ResolveInfo resolveInfo : getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY)) {
               grantUriPermission(resolveInfo.activityInfo.packageName, share_uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
           }
           shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, share_uri);
        try {
            // If no chooser can be started, error 2 shows the share-failure text.
            startActivityForResult(Intent.createChooser(shareIntent, getResources().getText(R.string.sharephototxt)), SHARE_REQUEST_CODE);
        }
        catch(ActivityNotFoundException e){
            errorInform(true, 2);
        }
    }

    /**
     * Only an OK result from the share chooser leads to the rating prompt; other results have no
     * effect.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SHARE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            askForRating();
        }
        else if(requestCode == SHARE_REQUEST_CODE){

        }
    }

    /**
     * Codes 1, 2 and 3 map to the save, share and storage messages. Any other code shows empty
     * text, and nothing is shown when shouldFinish is false.
     */
    public void errorInform(Boolean shouldFinish, Integer error){
        String errorText = "";
        if(shouldFinish == true){
            if(error == 1){
                errorText = getString(R.string.savefailerrortxt);
            }
            else if(error == 2){
                errorText = getString(R.string.sharefailerrortxt);
            }
            else if(error == 3){
                errorText = getString(R.string.errorcamwrite);
            }
            showFail(this, errorText);

        }
    }

    public void hideFail(Activity ctx){
        ctx.runOnUiThread(new Runnable(){
            public void run(){
                failWin.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The text is final so the posted Runnable can capture it.
     */
    public void showFail(Activity ctx, final String errortxtshow){
        ctx.runOnUiThread(new Runnable(){
            public void run(){
                failWin.setVisibility(View.VISIBLE);
                textDesc.setText(errortxtshow);
            }
        });
    }

    public void onClick(View v){
        // Every tap is ignored while the loading overlay is visible.
        if(loadingWin.getVisibility() == View.GONE){
            // While the rating panel is open, only its "no" and "yes" buttons act; other buttons
            // do nothing.
            if(ratewin.getVisibility() == View.VISIBLE){
                if(v.getId() == R.id.button20){
                    closeRateWin(this);
                }
                else if(v.getId() == R.id.button19){
                    showIsLoading(this);
                    goRate(this);
                }
            }
            else {
                if (v.getId() == R.id.cancelbtn) {
                    finish();
                } else if (v.getId() == R.id.button11) {
                    hideFail(this);
                } else if (v.getId() == R.id.sharebtn) {
                    sharePhoto();
                } else if (v.getId() == R.id.savetogalbtn && thisAdded == false) {
                    savePhotoToGallery(tmpFile.getAbsolutePath());
                } else if (v.getId() == R.id.savetogalbtn && thisAdded == true) {
                    // The overlay is shown so that onResume clears it when the user comes back
                    // from the viewer.
                    showIsLoading(this);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setType("image/*");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        }
    }

}
