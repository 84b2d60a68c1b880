/*
 * Binds a list of folder names to rows. A tap stores the name in globals.stickerDir and sends a
 * local broadcast with action globals.dirgetter and the name under extra globals.dirgot, which
 * only receivers in this app registered for that action hear.
 */
package com.dalnevo.faceblur.stickers;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnevo.faceblur.R;
import com.dalnevo.faceblur.globals;

import java.util.List;

/**
 * One row a sticker folder. A tap picks the folder and tells stickerPickActivity by broadcast.
 */
public class stickerRootAdapter extends RecyclerView.Adapter<stickerRootAdapter.MyViewHolder> {

    /**
     * The caller's list is held as passed, not copied, so changes to it need the adapter notified.
     */
    private List<stickersRoot> stickersRootList;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name;

        public MyViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.rootName);
        }
    }

    public stickerRootAdapter(List<stickersRoot> stickersRootList) {
        this.stickersRootList = stickersRootList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.sticker_root_row, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Read per bind and captured, so a recycled row's listener sends the name bound to it
        // last.
        final String dir = stickersRootList.get(position).getName();
        holder.name.setText(dir);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the broadcast, so a receiver can read the choice from globals as well
                // as from the extra.
                globals.stickerDir = dir;
                Intent intent = new Intent(globals.dirgetter);
                intent.putExtra(globals.dirgot, dir);
                LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return stickersRootList.size();
    }
}
