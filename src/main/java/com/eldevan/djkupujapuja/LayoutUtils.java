package com.eldevan.djkupujapuja;

import android.content.Context;

/**
 * Layout settings from the resources.
 */
public final class LayoutUtils {

	private LayoutUtils() {
	}

	/**
	 * Whether grids adapt their column count to their width (R.bool.adaptive_columns).
	 */
	public static boolean useAdaptiveColumns(Context context) {
		return context.getResources().getBoolean(R.bool.adaptive_columns);
	}

	/**
	 * The width, in pixels, that a grid's span count is meant for (R.dimen.reference_grid_width).
	 */
	public static int getReferenceGridWidth(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.reference_grid_width);
	}
}
