/*
 * Builds sized thumbnail addresses through the SDK, loads them with Picasso, and blurs bitmaps in
 * plain Java. getThumbnailUrl swaps the sides of a fixed size for portrait entries.
 * postShowThumbnail defers the load to the main looper so the view's measured size can be used.
 * blurRenderScript shrinks the bitmap to a quarter on each side and averages a square
 * neighbourhood around each pixel.
 */
package com.evvania.kaltura.kmsapplication.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.evvania.kaltura.kmssdk.KMS;
import com.squareup.picasso.Picasso;

/**
 * Thumbnail addresses and image helpers.
 */
public class ImageUtils {

    /**
     * Landscape size in pixels; portrait requests use it with the sides swapped, 360 by 640.
     */
    private static final int THUMBNAIL_WIDTH = 640;
    private static final int THUMBNAIL_HEIGHT = 360;

    /**
     * The thumbnail of a portrait entry is asked for in portrait proportions.
     */
    public static String getThumbnailUrl(String baseUrl, boolean isPortrait, int type) {
        return isPortrait ? KMS.getThumbnailUrl(baseUrl, THUMBNAIL_HEIGHT, THUMBNAIL_WIDTH, type)
                : KMS.getThumbnailUrl(baseUrl, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT, type);
    }

    /**
     * Loads the thumbnail once the view has its size, so it is asked for at that size.
     */
    public static void postShowThumbnail(Context context, final ImageView imageView, final String baseUrl) {
        // With no context there is nothing for Picasso to load with.
        if (context == null) {
            return;
        }
        // Posted to the main looper, so it runs after the work already queued there. A view whose
        // width or height is still 0 then gets the unsized base address.
        new Handler(Looper.getMainLooper()).post(() -> {
            String url = imageView.getWidth() > 0 && imageView.getHeight() > 0
                    ? KMS.getThumbnailUrl(baseUrl, imageView.getWidth(), imageView.getHeight()) : baseUrl;
            Picasso.with(context).load(url).into(imageView);
        });
    }

    /**
     * A box blur of the given radius, run on a scaled-down copy.
     */
    public static Bitmap blurRenderScript(Context context, Bitmap bitmap, int radius) {
        // Works on a copy a quarter as wide and a quarter as high, at least 1 pixel each way, so
        // the loops visit a sixteenth of the pixels; 1000×600 becomes 250×150.
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 4), Math.max(1, bitmap.getHeight() / 4), true);
        int width = small.getWidth();
        int height = small.getHeight();
        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] blurred = new int[pixels.length];
        // The radius shrinks by the same factor but stays at least 1, so radius 20 gives 5 (an
        // 11×11 window) and radius 3 gives 1 (3×3).
        int r = Math.max(1, radius / 4);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int red = 0, green = 0, blue = 0, count = 0;
                for (int dy = -r; dy <= r; dy++) {
                    for (int dx = -r; dx <= r; dx++) {
                        // Neighbours beyond the image are clamped to the nearest edge, so edge
                        // pixels repeat and count is (2r+1)² for every pixel.
                        int px = Math.min(width - 1, Math.max(0, x + dx));
                        int py = Math.min(height - 1, Math.max(0, y + dy));
                        int color = pixels[py * width + px];
                        red += (color >> 16) & 0xff;
                        green += (color >> 8) & 0xff;
                        blue += color & 0xff;
                        count++;
                    }
                }
                // The result is always opaque, and the source's alpha is dropped.
                blurred[y * width + x] = 0xff000000 | ((red / count) << 16) | ((green / count) << 8) | (blue / count);
            }
        }
        // The blurred bitmap keeps the reduced size, so the caller gets back a smaller bitmap than
        // it passed in.
        return Bitmap.createBitmap(blurred, width, height, Bitmap.Config.ARGB_8888);
    }
}
