/*
 * Stand-in for the RenderScript Intrinsics Replacement Toolkit, whose only build is native and
 * runs on Android alone. It holds the one call this library makes, blur, done in plain Java as a
 * box blur: each pixel becomes the mean of the pixels within radius of it, across then down.
 */
package com.google.android.renderscript;

import android.graphics.Bitmap;

public final class Toolkit {
    public static final Toolkit INSTANCE = new Toolkit();

    private Toolkit() {}

    public Bitmap blur(Bitmap inputBitmap, int radius) {
        final int width = inputBitmap.getWidth();
        final int height = inputBitmap.getHeight();
        final int[] pixels = new int[width * height];
        inputBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Each pass blurs along rows and writes its result transposed, so two passes blur both ways.
        final int[] blurred = blurRows(blurRows(pixels, width, height, radius), height, width, radius);
        return Bitmap.createBitmap(blurred, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int[] blurRows(int[] pixels, int width, int height, int radius) {
        final int[] transposed = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final int from = Math.max(0, x - radius);
                final int to = Math.min(width - 1, x + radius);
                final int[] sums = new int[4];
                for (int i = from; i <= to; i++) {
                    final int color = pixels[y * width + i];
                    for (int channel = 0; channel < 4; channel++) {
                        sums[channel] += (color >>> (channel * 8)) & 0xff;
                    }
                }
                int mean = 0;
                for (int channel = 0; channel < 4; channel++) {
                    mean |= (sums[channel] / (to - from + 1)) << (channel * 8);
                }
                transposed[x * height + y] = mean;
            }
        }
        return transposed;
    }
}
