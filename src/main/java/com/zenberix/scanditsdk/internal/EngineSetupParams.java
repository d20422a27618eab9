/*
 * Public fields the app fills before calling EngineThread.initialize. Nothing here checks that
 * they are set, and fields left alone stay null or false.
 */
package com.zenberix.scanditsdk.internal;

import com.zenberix.scanditsdk.ScanditSDKScanSettings;
import com.scandit.base.camera.SbDeviceProfile;

/**
 * What initialize needs, filled in by the app.
 */
public class EngineSetupParams {
	public SbDeviceProfile deviceProfile;
	public ScanditSDKScanSettings scanSettings;
	public boolean isLegacy;
	public String workingDirectory;
	public String packageName;
	public String deviceId;
	public String appKey;
}
