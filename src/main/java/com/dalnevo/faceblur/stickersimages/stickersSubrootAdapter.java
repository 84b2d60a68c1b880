/*
 * Binds stickers to grid cells. Each bind decodes the thumbnail from assets at the item's path, a
 * separator and its file name, through stickerAddActivity.getBitmapFromAsset on the calling
 * thread. A tap stores the file name in globals.stickerRes and broadcasts it locally with action
 * globals.imggetter and extra globals.imggot.
 */
package com.dalnevo.faceblur.stickersimages;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalnevo.faceblur.R;
import com.dalnevo.faceblur.globals;
import com.dalnevo.faceblur.stickerAddActivity;

import java.io.File;
import java.util.List;

/**
 * One grid cell a sticker, showing its thumbnail. A tap picks the sticker and tells
 * stickerPickedImageActivity by broadcast.
 */
public class stickersSubrootAdapter extends RecyclerView.Adapter<stickersSubrootAdapter.MyViewHolder> {

    /**
     * Held as passed, so changes to the caller's list need the adapter notified.
     */
    private List<stickersSubroot> stickersSubrootList;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;

        public MyViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.stickerImg);
        }
    }

    public stickersSubrootAdapter(List<stickersSubroot> stickersSubrootList) {
        this.stickersSubrootList = stickersSubrootList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.sticker_subroot_cell, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        stickersSubroot sticker = stickersSubrootList.get(position);
        // Captured for the listener so a recycled cell sends the sticker bound to it last.
        final String name = sticker.getName();
        // The image is decoded again on every bind, including when a cell scrolls back into view.
        holder.image.setImageBitmap(stickerAddActivity.getBitmapFromAsset(holder.image.getContext(), sticker.getPath() + File.separator + name));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the file name is stored and sent, not its folder.
                globals.stickerRes = name;
                Intent intent = new Intent(globals.imggetter);
                intent.putExtra(globals.imggot, name);
                LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return stickersSubrootList.size();
    }
}
