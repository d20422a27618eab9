/*
 * Answers camera-presence questions through SbCamera.findCamera with a throwaway CameraInfo, so no
 * camera is opened.
 */
package com.scandit.base.camera;

import android.hardware.Camera;

public class SbDeviceProfile {
	/**
	 * Whether some camera of the phone faces that way: 0 back, 1 front, as in Camera.CameraInfo.
	 */
	public boolean hasCamera(int cameraFacing) {
		return SbCamera.findCamera(cameraFacing, new Camera.CameraInfo()) >= 0;
	}
}
