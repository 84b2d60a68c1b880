// Stand-in for the device's RenderScript blur: Robolectric runs RenderScript calls but computes
// nothing, so this shadow blurs the input allocation's bitmap into the output one on the CPU.
// It is listed in robolectric.properties.
package com.dalnevo.faceblur.device;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.RSIllegalArgumentException;
import android.renderscript.ScriptIntrinsicBlur;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(ScriptIntrinsicBlur.class)
public class ShadowScriptIntrinsicBlur {

    private float radius = 5f;
    private Allocation input;

    @Implementation
    protected void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            throw new RSIllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        this.radius = radius;
    }

    @Implementation
    protected void setInput(Allocation ain) {
        input = ain;
    }

    /**
     * A box blur of the given radius, across then down, averaging each channel weighted by
     * alpha (as on premultiplied pixels), so transparent pixels lend no colour.
     */
    @Implementation
    protected void forEach(Allocation aout) {
        Bitmap in = ReflectionHelpers.getField(input, "mBitmap");
        Bitmap out = ReflectionHelpers.getField(aout, "mBitmap");
        int w = in.getWidth();
        int h = in.getHeight();
        int[] pixels = new int[w * h];
        in.getPixels(pixels, 0, w, 0, 0, w, h);
        float[][] channels = new float[4][w * h];
        for (int i = 0; i < pixels.length; i++) {
            float alpha = pixels[i] >>> 24;
            channels[0][i] = alpha;
            for (int c = 1; c < 4; c++) {
                channels[c][i] = alpha * ((pixels[i] >> (24 - 8 * c)) & 0xff);
            }
        }
        int r = Math.round(radius);
        for (float[] channel : channels) {
            pass(channel, w, h, r, 1, w);
            pass(channel, h, w, r, w, 1);
        }
        for (int i = 0; i < pixels.length; i++) {
            float alpha = channels[0][i];
            int colour = Math.round(alpha) << 24;
            for (int c = 1; c < 4; c++) {
                int value = alpha > 0 ? Math.round(channels[c][i] / alpha) : 0;
                colour |= Math.min(255, value) << (24 - 8 * c);
            }
            pixels[i] = colour;
        }
        out.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /** Averages each of `lines` lines of `length` values over a window of 2r+1, clamped at the ends. */
    private static void pass(float[] values, int length, int lines, int r, int step, int lineStep) {
        float[] line = new float[length];
        for (int l = 0; l < lines; l++) {
            for (int i = 0; i < length; i++) {
                line[i] = values[l * lineStep + i * step];
            }
            for (int i = 0; i < length; i++) {
                float sum = 0;
                for (int k = -r; k <= r; k++) {
                    sum += line[Math.min(length - 1, Math.max(0, i + k))];
                }
                values[l * lineStep + i * step] = sum / (2 * r + 1);
            }
        }
    }
}
