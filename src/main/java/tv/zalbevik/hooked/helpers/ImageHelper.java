package tv.zalbevik.hooked.helpers;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Image sizes for the story grid, and the pixelated look of locked images.
 */
public class ImageHelper {
    private static final int PIXEL_SIZE = 24;

    /** The bitmap in blocks of PIXEL_SIZE pixels, at its own size. */
    public static Bitmap pixelize(Bitmap bitmap) {
        int width = Math.max(1, bitmap.getWidth() / PIXEL_SIZE);
        int height = Math.max(1, bitmap.getHeight() / PIXEL_SIZE);
        Bitmap small = Bitmap.createScaledBitmap(bitmap, width, height, false);
        return Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), false);
    }

    /** The width of one cover in the two-column grid. */
    public static int getImageGridWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels / 2;
    }

    /** Covers alternate between two heights, so the columns stagger. */
    public static int getStageredHeight(Context context, int position) {
        int width = getImageGridWidth(context);
        return position % 2 == 0 ? width * 3 / 2 : width * 5 / 4;
    }
}
