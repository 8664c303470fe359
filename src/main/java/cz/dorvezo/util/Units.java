/*
 * Converts lengths from density-independent pixels to pixels for the current display: 16 dp at
 * density 2.0 gives 32 px, and 10 dp at density 1.5 gives 15 px.
 */
package cz.dorvezo.util;

import cz.dorvezo.ali.AndroidUtil;

/**
 * Unit conversions for the current display.
 */
public class Units {

	/** @return the length in density-independent pixels as rounded pixels. */
	public static int dp(float dp) {
		return Math.round(dp * AndroidUtil.getResources().getDisplayMetrics().density);
	}
}
