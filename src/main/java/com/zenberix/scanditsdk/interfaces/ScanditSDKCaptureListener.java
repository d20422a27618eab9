/*
 * Receives each preview frame's own byte array with its width and height.
 */
package com.zenberix.scanditsdk.interfaces;

public interface ScanditSDKCaptureListener {
	void didCaptureImage(byte[] data, int width, int height);
}
