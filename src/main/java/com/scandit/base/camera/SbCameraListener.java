/*
 * Notified by SbCamera after each camera open, with the preview size, and after each close.
 */
package com.scandit.base.camera;

public interface SbCameraListener {
	void didInitializeCamera(SbCamera.CameraFacing cameraFacing, int previewWidth, int previewHeight);

	void didCloseCamera();
}
