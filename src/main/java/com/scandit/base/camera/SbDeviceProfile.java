package com.scandit.base.camera;

import android.hardware.Camera;

public class SbDeviceProfile {
	/**
	 * Whether some camera of the phone faces that way: 0 back, 1 front, as in Camera.CameraInfo.
	 */
	public boolean hasCamera(int cameraFacing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == cameraFacing) {
				return true;
			}
		}
		return false;
	}
}
