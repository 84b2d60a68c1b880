/*
 * Lists the sticker folders under globals.assetsDir and drives the pick-then-place flow. A local
 * broadcast on globals.dirgetter with a non-empty folder opens stickerPickedImageActivity; if it
 * returns didgot true, stickerAddActivity opens next. A result of doshow 1 from the add screen
 * reopens the image list, and doshow 2 returns dosave true to this screen's caller and finishes.
 * changeScene guards against starting a child screen twice and is cleared in onPause.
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
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dalnevo.faceblur.stickers.listLineDivider;
import com.dalnevo.faceblur.stickers.stickerRootAdapter;
import com.dalnevo.faceblur.stickers.stickersRoot;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class stickerPickActivity extends AppCompatActivity implements View.OnClickListener {

    ImageView backbtn;
    Button failBtn;
    FrameLayout failWin;

    /**
     * The adapter is given this list; it is filled in getStickerFolders followed by
     * notifyDataSetChanged.
     */
    private List<stickersRoot> stickersRootList = new ArrayList<>();
    private stickerRootAdapter mAdapter;
    RecyclerView recyclerView;

    Boolean changeScene = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sticker_pick_activity);

        if(globals.adsEnabled) {
            AdView mAdView = findViewById(R.id.adView);
            AdRequest adRequest =
                    new AdRequest.Builder()
                            .build();
            mAdView.loadAd(adRequest);
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        recyclerView = findViewById(R.id.stickerRootList);

        mAdapter = new stickerRootAdapter(stickersRootList);

        // Registered here and unregistered in onDestroy, so folder taps reach this screen while it
        // exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(globals.dirgetter));

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new listLineDivider(getApplicationContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        backbtn = findViewById(R.id.imageView6);

        failWin = findViewById(R.id.didFail);
        failBtn = findViewById(R.id.button11);

        failBtn.setOnClickListener(this);

        getStickerFolders();
    }

    public BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String dir = intent.getStringExtra(globals.dirgot);

            if(dir.isEmpty() == false) {
                // Repeated broadcasts before the screen changes open the image list only once.
                if(changeScene == false) {
                    changeScene = true;
                    showScene();
                }
            }
        }
    };

    public void showScene() {
        startActivityForResult(new Intent(stickerPickActivity.this, stickerPickedImageActivity.class), globals.STICKER_IMG_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent intent ) {
        if ( requestCode == globals.STICKER_IMG_REQUEST_CODE ) {
            if( resultCode == RESULT_OK ) {
                // Defaults to false if the image screen did not set didgot.
                Boolean didFinish = intent.getBooleanExtra("didgot", false);

                if (didFinish) {
                    nextScene();
                }
            }
        }
        else if ( requestCode == globals.STICKER_ADD_REQUEST_CODE ) {
            if( resultCode == RESULT_OK ) {

                // 0 when the extra is missing, which matches neither branch and leaves this screen
                // open.
                Integer showAgain = intent.getIntExtra("doshow", 0);

                if(showAgain == 1) {

                    // Reopens the image list only if a sticker name is still set.
                    if (!globals.stickerRes.isEmpty()) {
                        showScene();
                    }
                }
                else if (showAgain == 2) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("dosave", true);
                    setResult(RESULT_OK, returnIntent);

                    finish();
                }
            }
        }

    }

    public void nextScene() {
        // Same one-launch guard as the receiver; onPause clears it after the child starts.
        if(changeScene == false) {
            changeScene = true;

            startActivityForResult(new Intent(stickerPickActivity.this, stickerAddActivity.class), globals.STICKER_ADD_REQUEST_CODE);
        }
    }

    @Override
    protected void onPause(){
        super.onPause();

        // Clearing here lets the next tap or result launch a screen once the user is back.
        changeScene = false;
    }

    @Override
    protected void onDestroy(){
        if(recyclerView != null) {
            // Detaches the adapter so the list stops holding it as the activity goes away.
            recyclerView.setAdapter(null);
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        super.onDestroy();
    }

    private void getStickerFolders() {
        String[] assetsList;

        try {
            // Each entry directly under the assets dir becomes one row.
            assetsList = getAssets().list(globals.assetsDir);

            for (String assetName:assetsList) {
                stickersRoot n = new stickersRoot(assetName);
                stickersRootList.add(n);
            }

            mAdapter.notifyDataSetChanged();

            // The back button only responds after a successful listing; on failure the fail button
            // is the way out.
            backbtn.setOnClickListener(this);

        } catch (IOException e) {
            showFail(this);
        }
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
        if (v.getId() == R.id.imageView6) {
            onBackPressed();
        }
        else if (failWin.getVisibility() == View.VISIBLE && v.getId() == R.id.button11) {
            onBackPressed();
        }
    }
}
