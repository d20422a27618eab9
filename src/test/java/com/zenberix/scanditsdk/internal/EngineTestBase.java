/*
 * Shared fixture for engine tests. Each test gets a fresh EngineThread on a Robolectric activity,
 * a single back camera, settings with QR and EAN-13 enabled, and setup params that a test may
 * still change before initialize. Helpers run the engine's looper, initialize or start scanning,
 * reach private fields by reflection, and feed synthetic NV21 frames with zxing-drawn codes into
 * the camera's preview callback.
 */
package com.zenberix.scanditsdk.internal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.scandit.base.camera.SbDeviceProfile;
import com.zenberix.scanditsdk.ScanditSDKScanSettings;
import com.zenberix.scanditsdk.interfaces.ScanditSDK;
import com.zenberix.scanditsdk.interfaces.ScanditSDKOnScanListener;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An engine set up as an app does it, on a phone with one back camera (orientation 90) that
 * delivers 640x480 frames.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestBase {
	static final int W = 640;
	static final int H = 480;

	Activity mActivity;
	EngineThread mEngine;
	ScanditSDKScanSettings mSettings = new ScanditSDKScanSettings();
	EngineSetupParams mParams = new EngineSetupParams();
	List<String> mScans = new ArrayList<String>();
	ScanditSDKOnScanListener mListener = session -> {
		for (Code code : session.getNewlyDecodedCodes()) {
			mScans.add(code.getSymbology() + " " + code.getData());
		}
	};

	@Before
	public void setUpEngine() {
		// Cleared so that cameras added by an earlier test do not carry over.
		ShadowCamera.clearCameraInfo();
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		// A new instance rather than the shared one, so tests keep no engine state between them.
		mEngine = new EngineThread();
		mEngine.setup(mActivity);
		mSettings.setSymbologyEnabled(ScanditSDK.Symbology.QR, true);
		mSettings.setSymbologyEnabled(ScanditSDK.Symbology.EAN13, true);
		mParams.deviceProfile = new SbDeviceProfile();
		mParams.scanSettings = mSettings;
		mParams.workingDirectory = "/data/engine";
		mParams.deviceId = "short";
	}

	@After
	public void quitEngine() {
		mEngine.quit();
	}

	static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		// Orientation 90 is what the rotation tests compute from: at display rotation 180, the
		// back camera gets 270.
		info.orientation = 90;
		ShadowCamera.addCameraInfo(id, info);
	}

	/** The parameters camera id will be opened with. */
	static Camera.Parameters parameters(int id) {
		Camera camera = Camera.open(id);
		camera.release();
		return camera.getParameters();
	}

	void idle() {
		shadowOf(mEngine.getLooper()).idle();
	}

	void initialize() {
		mEngine.initialize(mParams);
		idle();
	}

	void start() {
		initialize();
		mEngine.addOnScanListenerAsync(mListener);
		mEngine.startScanningAsync();
		idle();
	}

	Camera camera() {
		// Valid only while SbCamera has a camera open.
		return ReflectionHelpers.getField(mEngine.getCamera(), "mCamera");
	}

	<T> T reader(String field) {
		// Two reflective steps: the engine's mBarcodeReader, then the named field, with the type
		// inferred by the caller.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(mEngine, "mBarcodeReader"), field);
	}

	void send(byte[] frame) {
		shadowOf(camera()).invokePreviewCallback(frame);
		idle();
	}

	/** A white NV21 frame with the codes drawn in black, each at its left and top. */
	static byte[] frame(Object... codesAndPlaces) {
		// 640 * 480 * 3 / 2 = 460800 bytes, the same as SbCamera's callback buffer size.
		byte[] frame = new byte[W * H * 3 / 2];
		Arrays.fill(frame, 0, W * H, (byte) 255);
		Arrays.fill(frame, W * H, frame.length, (byte) 128);
		// Arguments come in triples of code, left and top. There is no bounds check, so each code
		// must fit inside the 640x480 luma plane.
		for (int i = 0; i < codesAndPlaces.length; i += 3) {
			BitMatrix code = (BitMatrix) codesAndPlaces[i];
			int left = (Integer) codesAndPlaces[i + 1];
			int top = (Integer) codesAndPlaces[i + 2];
			for (int y = 0; y < code.getHeight(); y++) {
				for (int x = 0; x < code.getWidth(); x++) {
					if (code.get(x, y)) {
						frame[(top + y) * W + left + x] = 0;
					}
				}
			}
		}
		return frame;
	}

	static BitMatrix qr(String text) throws Exception {
		// A 200x200 QR drawn at (220, 140) spans 220 to 419 by 140 to 339, centred on the frame.
		return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
	}

	static BitMatrix ean13(String digits) throws Exception {
		return new EAN13Writer().encode(digits, BarcodeFormat.EAN_13, 300, 150);
	}
}
