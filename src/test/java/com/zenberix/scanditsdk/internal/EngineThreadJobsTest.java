/*
 * Each test drives one EngineThread job the way an app would, through the Async calls. It then
 * runs the engine's looper and checks the camera shadow, the listeners, or private reader fields
 * reached by reflection.
 */
package com.zenberix.scanditsdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.view.Surface;
import android.view.SurfaceView;

import com.scandit.base.camera.SbCamera;
import com.zenberix.scanditsdk.interfaces.ScanditSDK;
import com.zenberix.scanditsdk.interfaces.ScanditSDKCaptureListener;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * One test a job, through EngineThread as an app joins it.
 */
public class EngineThreadJobsTest extends EngineTestBase {
	@Test
	public void initializeHandsTheSetupToTheEngine() {
		initialize();

		// "native" is the default of ScanditSDKGlobals.usedFramework.
		assertEquals("/data/engine", reader("mWorkingDirectory"));
		assertEquals("native", reader("mUsedFramework"));
		assertEquals(3, ((Set<?>) reader("mEnabledFormats")).size());
	}

	@Test
	public void startPauseResumeAndStopScanning() {
		start();
		Camera camera = camera();
		assertTrue(mEngine.isScanning());
		assertTrue(shadowOf(camera).isPreviewing());

		// Pausing stops scanning but keeps the preview running; only stopping releases the camera.
		mEngine.pauseScanningAsync();
		idle();
		assertFalse(mEngine.isScanning());
		assertTrue(shadowOf(camera).isPreviewing());

		mEngine.resumeScanningAsync();
		idle();
		assertTrue(mEngine.isScanning());

		mEngine.stopScanningAsync();
		idle();
		assertFalse(mEngine.isScanning());
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void codesInFramesReachOnScanListeners() throws Exception {
		start();
		send(frame(qr("hello"), 220, 140));

		assertEquals(Arrays.asList("QR hello"), mScans);
	}

	@Test
	public void captureListenerGetsTheFrame() throws Exception {
		byte[][] captured = new byte[1][];
		ScanditSDKCaptureListener listener =
				(data, width, height) -> captured[0] = width == W && height == H ? data : null;
		mEngine.setCaptureListenerAsync(listener);
		start();
		byte[] frame = frame();
		send(frame);

		// The same array, not a copy. The listener stores null unless it was told 640x480, so this
		// also checks the size.
		assertSame(frame, captured[0]);
	}

	@Test
	public void processFrameCallbackGetsTheSessionAfterEachFrame() {
		ScanSession[] sessions = new ScanSession[1];
		mEngine.setProcessFrameCallbackAsync(session -> sessions[0] = session);
		start();
		send(frame());

		// The callback gets the engine's own session object.
		assertSame(ReflectionHelpers.getField(mEngine, "mScanSession"), sessions[0]);
	}

	@Test
	public void symbologiesAreSwitchedOnAndOff() throws Exception {
		start();
		// The QR frame finds nothing with QR off, the first EAN-13 frame finds nothing with 1D
		// scanning off, and only the third frame reports.
		mEngine.setSymbologyEnabledAsync(ScanditSDK.Symbology.QR, false);
		send(frame(qr("off"), 220, 140));
		mEngine.set1DScanningEnabledAsync(false);
		send(frame(ean13("4006381333931"), 170, 160));
		mEngine.set1DScanningEnabledAsync(true);
		send(frame(ean13("4006381333931"), 170, 160));

		assertEquals(Arrays.asList("EAN13 4006381333931"), mScans);
	}

	@Test
	public void recognitionOptionsReachTheEngine() throws Exception {
		start();
		// With a limit of 2, a QR at left 10 and an EAN-13 at left 300 are both reported.
		mEngine.setMaxNumberOfCodesPerFrameAsync(2);
		send(frame(qr("two"), 10, 140, ean13("4006381333931"), 300, 160));
		assertEquals(2, mScans.size());

		byte[] inverted = frame(qr("inverted"), 220, 140);
		// Only the luma plane, the first W*H bytes, is inverted, and chroma stays 128. The first
		// send finds nothing, so the code found after enabling inverse recognition is the third
		// scan.
		for (int i = 0; i < W * H; i++) {
			inverted[i] = (byte) (255 - (inverted[i] & 0xff));
		}
		send(inverted);
		mEngine.setInverseRecognitionEnabledAsync(true);
		send(inverted);
		assertEquals("QR inverted", mScans.get(2));

		mEngine.setFedexModeEnabledAsync(true);
		mEngine.setRecordAllScansAsync(true);
		// No frame is sent, so idle runs the queued setters before the reader's fields are read.
		idle();
		assertTrue(reader("mFedexMode"));
		assertTrue(reader("mRecordAllScans"));
	}

	@Test
	public void workingRangeReachesTheEngine() {
		initialize();
		mEngine.setWorkingRangeAsync(ScanditSDK.WorkingRange.LONG_RANGE);
		idle();

		// 1 equals LONG_RANGE's ordinal in WorkingRange.
		assertEquals(1, (int) reader("mWorkingRange"));
	}

	@Test
	public void restrictedAreaAroundTheHotSpotLeavesOutCodesBeyondIt() throws Exception {
		start();
		mEngine.setScanningHotSpotAsync(0.5f, 0.8f);
		mEngine.setScanningHotSpotHeightAsync(0.2f);
		mEngine.setRestrictActiveScanningAreaAsync(true);
		// With the area restricted around a hot spot at 0.8 of the height, the centred code is
		// left out; unrestricted, the same frame reports it once.
		send(frame(qr("outside"), 220, 140));
		mEngine.setRestrictActiveScanningAreaAsync(false);
		send(frame(qr("outside"), 220, 140));

		assertEquals(Arrays.asList("QR outside"), mScans);
	}

	@Test
	public void cameraFacingSwitchesToAnExistingCamera() {
		// A front camera at id 1, added before start so that it can be found.
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		start();

		assertTrue(mEngine.supportsCameraFacing(1));
		assertTrue(mEngine.setCameraFacingDirectionAsync(1));
		idle();
		assertEquals(1, mEngine.getCameraFacingDirection());
		// SbCamera.findCamera maps facing 1 to id 1 here, so the front camera was opened.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void torchSwitchesOnThroughARestart() {
		Camera.Parameters parameters = parameters(0);
		// Set before start, so start finds a torch among the flash modes; without it, hasTorch is
		// false.
		shadowOf(parameters).setSupportedFlashModes("off", "torch");
		start();

		assertTrue(mEngine.hasTorch());
		mEngine.switchTorchOnAsync(true);
		idle();
		assertEquals(SbCamera.TorchState.ON, mEngine.getTorchState());
		assertEquals("torch", camera().getParameters().getFlashMode());
	}

	@Test
	public void zoomIsRelativeOrAbsolute() {
		Camera.Parameters parameters = parameters(0);
		// Written before start, so start's applyZoom sees them.
		parameters.set("zoom-supported", "true");
		parameters.set("max-zoom", "4");
		parameters.set("zoom-ratios", "100,150,200,300,400");
		start();

		mEngine.setZoomAsync(0.5f);
		idle();
		// A relative 0.5 of max 4 rounds to 2.
		assertEquals(2, camera().getParameters().getZoom());
		mEngine.setZoomAsync(350);
		idle();
		// For 350 percent, the last ratio not above it is 300, at index 3.
		assertEquals(3, camera().getParameters().getZoom());
	}

	@Test
	public void tapFocusesTheCameraUnlessAutoFocusIsOff() {
		start();
		mEngine.setAutoFocusEnabledAsync(false);
		mEngine.autoFocusAtPointAsync(new PointF(0.25f, 0.75f));
		send(frame());
		assertFalse(shadowOf(camera()).hasRequestedAutoFocus());

		// The tap survives while auto focus is off: the next frame after enabling focuses on it.
		mEngine.setAutoFocusEnabledAsync(true);
		send(frame());
		assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
		List<Camera.Area> areas = camera().getParameters().getFocusAreas();
		// A 200-wide square centred at (-500, 500), which is 0.25 and 0.75 stretched onto the
		// camera's -1000 to 1000 range.
		assertEquals(new Rect(-600, 400, -400, 600), areas.get(0).rect);
	}

	@Test
	public void previewSurfaceAndRotationReachTheCameraAndTheEngine() {
		start();
		SurfaceView view = new SurfaceView(mActivity);
		mEngine.setPreviewSurfaceAsync(view.getHolder());
		mEngine.setPreviewRotationAsync(180);
		idle();
		assertSame(view.getHolder(), shadowOf(camera()).getPreviewDisplay());
		// Back camera orientation 90 at display rotation 180 gives (90 - 180 + 360) % 360 = 270.
		assertEquals(270, shadowOf(camera()).getDisplayOrientation());
		assertEquals(3, (int) reader("mOrientation"));

		// The poll applies a new display rotation once; unchanged, it is not applied again.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		// Advancing the clock lets the engine's poll run when the looper idles.
		ShadowSystemClock.advanceBy(Duration.ofMillis(20));
		idle();
		// The polled display rotation of 90 gives (90 - 90 + 360) % 360 = 0.
		assertEquals(0, shadowOf(camera()).getDisplayOrientation());
		camera().setDisplayOrientation(45);
		ShadowSystemClock.advanceBy(Duration.ofMillis(20));
		idle();
		assertEquals(45, shadowOf(camera()).getDisplayOrientation());
	}

	@Test
	public void lastKnownLocationIsHandedToTheEngine() {
		LocationManager manager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setTime(1000);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		start();
		send(frame());

		// The fix time of 1000 set above is what the reader received after a frame.
		assertEquals(location.getTime(), ((Location) reader("mScanLocation")).getTime());
	}
}
