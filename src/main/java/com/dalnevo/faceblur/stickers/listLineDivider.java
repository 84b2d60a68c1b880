/*
 * Draws a grey 2-pixel line along the bottom edge of each visible row except the last, across the
 * list's width inside its side padding. It draws in onDrawOver so the lines sit above the rows.
 */
package com.dalnevo.faceblur.stickers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dalnevo.faceblur.R;

/**
 * A thin line between rows.
 */
public class listLineDivider extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();

    public listLineDivider(Context context) {
        paint.setColor(ContextCompat.getColor(context, R.color.grey));
        paint.setStrokeWidth(2);
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // The -1 skips the last visible child, so five visible rows get four lines.
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            canvas.drawLine(parent.getPaddingLeft(), child.getBottom(), parent.getWidth() - parent.getPaddingRight(), child.getBottom(), paint);
        }
    }
}
