/*
 * Lists the images in the chosen sticker folder (globals.assetsDir plus globals.stickerDir) as a
 * three-column grid titled with the folder name. A local broadcast on globals.imggetter with a
 * non-empty value finishes this screen with didgot true, and an empty value shows the fail window.
 * When no folder is set, the fail window shows and the grid stays empty.
 */
package com.dalnevo.faceblur;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dalnevo.faceblur.stickersimages.stickersSubroot;
import com.dalnevo.faceblur.stickersimages.stickersSubrootAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class stickerPickedImageActivity extends AppCompatActivity implements View.OnClickListener {

    ImageView backbtn;
    Button failBtn;
    FrameLayout failWin;
    AppCompatTextView pageTitle;

    private List<stickersSubroot> stickersSubRootList = new ArrayList<>();
    private stickersSubrootAdapter mAdapter;
    RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sticker_picked_image_activity);

        if(globals.adsEnabled) {
            AdView mAdView = findViewById(R.id.adView);
            AdRequest adRequest =
                    new AdRequest.Builder()
                            .build();
            mAdView.loadAd(adRequest);
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        recyclerView = findViewById(R.id.stickerSubrootList);
        recyclerView.setHasFixedSize(true);

        mAdapter = new stickersSubrootAdapter(stickersSubRootList);

        // Registered here and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(globals.imggetter));

        GridLayoutManager mLayoutManager = new GridLayoutManager(getApplicationContext(), 3);

        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        backbtn = findViewById(R.id.imageView6);

        failWin = findViewById(R.id.didFail);
        failBtn = findViewById(R.id.button11);

        pageTitle = findViewById(R.id.textView3);

        // No folder chosen means nothing to list, so the fail window is shown instead.
        if(globals.stickerDir.isEmpty() == false) {
            pageTitle.setText(globals.stickerDir);
            getStickerImages(globals.stickerDir);
        }
        else {
            showFail(this);
        }

        failBtn.setOnClickListener(this);
    }

    public BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String img = intent.getStringExtra(globals.imggot);

            if(img.isEmpty() == false) {
                closeThis();
            } else {
                showFail(stickerPickedImageActivity.this);
            }
        }
    };

    public void closeThis(){
        Intent returnIntent = new Intent();
        // stickerPickActivity reads didgot to open the sticker placement screen.
        returnIntent.putExtra("didgot", true);
        setResult(RESULT_OK, returnIntent);

        finish();
    }

    private void getStickerImages(String stickerDir) {
        String path = globals.assetsDir + File.separator + stickerDir;

        String[] assetsList;

        try {
            assetsList = getAssets().list(path);

            for (String assetName:assetsList) {
                // Each item keeps its file name and the folder path it was listed from.
                stickersSubroot n = new stickersSubroot(assetName, path);
                stickersSubRootList.add(n);
            }

            mAdapter.notifyDataSetChanged();

            // The back button is wired only after a successful listing; the fail button closes the
            // screen otherwise.
            backbtn.setOnClickListener(this);

        } catch (IOException ex) {
            showFail(this);
        }
    }

    @Override
    protected void onDestroy(){
        if(recyclerView != null) {
            recyclerView.setAdapter(null);
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        super.onDestroy();
    }

    public void showFail(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                failWin.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View v) {
        // The fail button counts only while the fail window is visible.
        if (v.getId() == R.id.imageView6) {
            onBackPressed();
        }
        else if (failWin.getVisibility() == View.VISIBLE && v.getId() == R.id.button11) {
            onBackPressed();
        }
    }
}
