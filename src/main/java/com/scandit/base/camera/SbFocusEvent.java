/*
 * Mutable record read by SbCamera.handleAutoFocusEvent: NONE is ignored, ON_AREA sets the mode and
 * area and runs a focus, and CONTINUOUS only switches the mode.
 */
package com.scandit.base.camera;

import android.graphics.Rect;

/**
 * What the engine asks of the camera's focus after a frame.
 */
public class SbFocusEvent {
	public enum RangeRestriction {
		NEAR,
		FAR,
		NONE
	}

	public enum Trigger {
		NONE,
		ON_AREA,
		CONTINUOUS
	}

	public Rect area = null;
	public RangeRestriction rangeRestriction = RangeRestriction.NONE;
	public Trigger trigger = Trigger.NONE;
	/** A Camera.Parameters focus mode. */
	public String mode = null;
}
