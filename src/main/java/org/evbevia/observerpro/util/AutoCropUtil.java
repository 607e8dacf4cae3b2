/*
 * Trims a bitmap to the smallest rectangle holding every pixel that differs from the color of its
 * top-left pixel. It counts whole background-colored columns from the left and right edges and
 * whole background-colored rows from the top and bottom, then copies out what remains with
 * Bitmap.createBitmap.
 */
package org.evbevia.observerpro.util;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.Arrays;

public abstract class AutoCropUtil {

	private static final String TAG = AutoCropUtil.class.getSimpleName();

	public static Bitmap autoCrop(Bitmap bitmap) {
		if (bitmap == null) {
			Log.w(TAG, "autoCrop: null bitmap");
			return null;
		}

		// The top-left pixel is taken as the background color. Matching is exact ARGB equality, so
		// a pixel that is only slightly different counts as content.
		int backgroundPixel = bitmap.getPixel(0, 0);

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		int[] rowPixels = new int[width];
		int[] rowBackgroundColor = new int[width];
		int[] columnPixels = new int[height];
		int[] columnBackgroundColor = new int[height];
		Arrays.fill(rowBackgroundColor, backgroundPixel);
		Arrays.fill(columnBackgroundColor, backgroundPixel);

		int insetLeft = 0;
		int insetRight = 0;
		int insetTop = 0;
		int insetBottom = 0;

		int i;
		for (i = 0; i < width; i++) {
			bitmap.getPixels(columnPixels, 0, 1, i, 0, 1, height);
			if (!Arrays.equals(columnPixels, columnBackgroundColor)) break;
		}
		insetLeft = i;
		// A bitmap of the background color alone has nothing to crop to.
		if (insetLeft == width) {
			return bitmap;
		}

		// Once the left scan has found a content column, this scan and the two row scans must stop
		// before covering the whole bitmap, so the crop size stays positive; e.g. width 10,
		// insetLeft 2, insetRight 3 leaves width 5.
		for (i = 0; i < width; i++) {
			bitmap.getPixels(columnPixels, 0, 1, width - i - 1, 0, 1, height);
			if (!Arrays.equals(columnPixels, columnBackgroundColor)) break;
		}
		insetRight = i;

		for (i = 0; i < height; i++) {
			bitmap.getPixels(rowPixels, 0, width, 0, i, width, 1);
			if (!Arrays.equals(rowPixels, rowBackgroundColor)) break;
		}
		insetTop = i;

		for (i = 0; i < height; i++) {
			bitmap.getPixels(rowPixels, 0, width, 0, height - i - 1, width, 1);
			if (!Arrays.equals(rowPixels, rowBackgroundColor)) break;
		}
		insetBottom = i;

		Log.d (TAG, "inset { l=" + insetLeft + ", t=" + insetTop
			+ ", r=" + insetRight + " b=" + insetBottom + " }");
		return Bitmap.createBitmap (bitmap, insetLeft, insetTop,
			width - insetRight - insetLeft, height - insetBottom - insetTop);
	}
}
