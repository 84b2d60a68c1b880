// Stand-in for GPUImage's swirl filter (see GPUImage.java): it swirls on the CPU.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class GPUImageSwirlFilter {

    private float radius = 0.5f;

    /** The radius as a share of the image, measured from its middle. */
    public void setRadius(float radius) {
        this.radius = radius;
    }

    /**
     * Each pixel within the radius takes the colour of the source pixel turned about the middle:
     * the nearer the middle, the further it turns; none turns at or beyond the radius.
     */
    Bitmap apply(Bitmap image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] src = new int[w * h];
        int[] dst = new int[w * h];
        image.getPixels(src, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float u = (x + 0.5f) / w - 0.5f;
                float v = (y + 0.5f) / h - 0.5f;
                float dist = (float) Math.hypot(u, v);
                int sx = x;
                int sy = y;
                if (dist < radius) {
                    float percent = (radius - dist) / radius;
                    double turn = percent * percent * 8;
                    double su = u * Math.cos(turn) - v * Math.sin(turn);
                    double sv = u * Math.sin(turn) + v * Math.cos(turn);
                    sx = Math.min(w - 1, Math.max(0, (int) ((su + 0.5) * w)));
                    sy = Math.min(h - 1, Math.max(0, (int) ((sv + 0.5) * h)));
                }
                dst[y * w + x] = src[sy * w + sx];
            }
        }
        return Bitmap.createBitmap(dst, w, h, Bitmap.Config.ARGB_8888);
    }
}
