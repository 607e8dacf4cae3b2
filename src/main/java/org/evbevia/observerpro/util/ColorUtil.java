/*
 * Small helpers on packed AARRGGBB ints: one scales the HSV value (brightness) up or down by 40%,
 * and the others overwrite only the alpha byte while keeping the RGB bytes.
 */
package org.evbevia.observerpro.util;

import android.graphics.Color;

public abstract class ColorUtil {

	private static final String TAG = ColorUtil.class.getSimpleName();

	private ColorUtil() {
	}

	public static final int LIGHTER = -1;
	public static final int DARKER = 1;

	/**
	 * Adjust a color's HSV value by 40% in the direction given.
	 * @param color the color as AARRGGBB.
	 * @param direction LIGHTER or DARKER.
	 * @return the adjusted color, as AARRGGBB.
	 */
	public static int adjustColorValue(int color, int direction) {
		float[] hsv = new float[3];

		Color.colorToHSV(color, hsv);
		// direction multiplies the 0.4 factor, so DARKER gives value*0.6 and LIGHTER gives
		// value*1.4, capped at 1; e.g. value 0.5 becomes 0.3 or 0.7, and black (value 0) stays
		// black.
		hsv[2] = Math.min(hsv[2] * (1 - direction * 0.4f), 1);
		// HSVToColor without an alpha argument returns an opaque color, so any input transparency
		// is lost.
		return Color.HSVToColor(hsv);
	}


	/**
	 * Set the color's alpha to 0x40 (25% opacity).
	 * @param color the color as AARRGGBB.
	 * @return the color with 25% opacity.
	 */
	public static int addColorTransparency(int color) {
		return (color & 0x00FFFFFF) | 0x40000000;
	}

	/**
	 * Remove all transparency from the color.
	 * @param color the color as AARRGGBB.
	 * @return a color with 0% transparency.
	 */
	public static int removeColorTransparency(int color) {
		return color | 0xFF000000;
	}

}
