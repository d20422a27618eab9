/*
 * Turns the default display's rotation constant into degrees, for example Surface.ROTATION_90 into
 * 90, the unit SbCamera.setDisplayOrientation takes.
 */
package com.scandit.base.system;

import android.content.Context;
import android.view.WindowManager;

public class SbSystemUtils {
	/**
	 * The default display's rotation in degrees: 0, 90, 180 or 270.
	 */
	public static int getDisplayRotation(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Surface.ROTATION_0 to ROTATION_270 are 0 to 3.
		return windowManager.getDefaultDisplay().getRotation() * 90;
	}
}
