/*
 * Checks how the engine acts on its async requests. It covers a listener asking to stop or pause,
 * removed listeners, torch requests, how the hot spot and the restricted band are mapped, the
 * replacement of values outside their range, camera failures, the choice of focus mode and legacy
 * mode. Each test queues calls on mEngine, then runs them with idle() or send(...), and then looks
 * at the engine, the Robolectric camera shadow and the values reader(...) gives back.
 */
package com.zenberix.scanditsdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;

import com.scandit.base.camera.SbCamera;
import com.zenberix.scanditsdk.interfaces.ScanditSDK;
import com.zenberix.scanditsdk.interfaces.ScanditSDKOnScanListener;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

/**
 * The rules the jobs rest on.
 */
public class EngineThreadRulesTest extends EngineTestBase {
	/**
	 * Reads the private mScanSession field by reflection, because the request flags and cached
	 * codes it checks have no public getter.
	 */
	private ScanSession session() {
		return ReflectionHelpers.getField(mEngine, "mScanSession");
	}

	@Test
	public void listenerAskingToStopResetsTheSessionAndClosesTheCamera() throws Exception {
		// The listener calls stopScanning on the session it is handed, from inside the scan
		// callback.
		ScanditSDKOnScanListener stopper = ScanSession::stopScanning;
		mEngine.addOnScanListenerAsync(stopper);
		start();
		Camera camera = camera();
		send(frame(qr("stop"), 220, 140));

		assertFalse(mEngine.isScanning());
		assertTrue(shadowOf(camera).isReleased());
		// The stop request has been acted on and cleared, and the session's codes were dropped
		// along with it.
		assertFalse(session().hasUserRequestedStop());
		assertTrue(session().getAllDecodedCodes().isEmpty());
		assertTrue(mScans.isEmpty());
	}

	@Test
	public void listenerAskingToPauseLeavesTheCameraRunning() throws Exception {
		ScanditSDKOnScanListener pauser = ScanSession::pauseScanning;
		mEngine.addOnScanListenerAsync(pauser);
		start();
		send(frame(qr("pause"), 220, 140));

		assertFalse(mEngine.isScanning());
		assertTrue(shadowOf(camera()).isPreviewing());
		// Pausing clears its request flag too, but it keeps the preview running, unlike a stop.
		assertFalse(session().hasUserRequestedPause());
	}

	@Test
	public void removedListenersGetNothingAndResumeWithoutListenersStartsAFreshSession()
			throws Exception {
		start();
		mEngine.removeOnScanListenerAsync(mListener);
		send(frame(qr("unheard"), 220, 140));
		assertTrue(mScans.isEmpty());
		// The frame is still decoded and cached in the session, so no listener hears of a code
		// that the session holds.
		assertEquals(1, session().getAllDecodedCodes().size());

		mEngine.resumeScanningAsync();
		idle();
		// Resuming with no listener left gives an empty session, so the code cached above is gone.
		assertTrue(session().getAllDecodedCodes().isEmpty());
	}

	@Test
	public void torchWithoutRunningCameraOrDuringASwitchIsOnlyRecorded() {
		initialize();
		mEngine.switchTorchOnAsync(true);
		// With no camera running, the request only sets the reported state.
		assertEquals(SbCamera.TorchState.ON, mEngine.getTorchState());

		start();
		// The camera has no torch, so the start turned it off.
		assertEquals(SbCamera.TorchState.OFF, mEngine.getTorchState());
		// Forcing SWITCHING_OFF makes a switch look in progress, and neither of the next two
		// requests changes the reported state.
		mEngine.getCamera().setTorchState(SbCamera.TorchState.SWITCHING_OFF);
		mEngine.switchTorchOnAsync(true);
		mEngine.switchTorchOnAsync(false);
		idle();
		assertEquals(SbCamera.TorchState.SWITCHING_OFF, mEngine.getTorchState());
	}

	@Test
	public void hotSpotIsRotatedWithTheDisplayAndMirroredForTheFrontCamera() {
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		start();
		mEngine.setScanningHotSpotAsync(0.5f, 0.2f);
		idle();
		// With the display at 90 degrees, the hot spot (0.5, 0.2) reaches the reader as (0.2,
		// 0.5): x and y are swapped.
		assertEquals(0.2f, (float) reader("mHotSpotX"), 1e-4);
		assertEquals(0.5f, (float) reader("mHotSpotY"), 1e-4);

		mEngine.setCameraFacingDirectionAsync(1);
		idle();
		// On the front camera the rotated x is mirrored: 1 - 0.2 = 0.8.
		assertEquals(0.8f, (float) reader("mHotSpotX"), 1e-4);
	}

	@Test
	public void hotSpotHeightBandFollowsThePreviewAndSetsTheStrategy() {
		start();
		mEngine.setScanningHotSpotHeightAsync(0.2f);
		mEngine.setRestrictActiveScanningAreaAsync(true);
		idle();
		// A height of 0.2 gives a band 0.2 wide, centred on 0.5 (0.5 - 0.1 = 0.4), across the full
		// other side.
		assertBand(0.4f, 0f, 0.2f, 1f);
		assertEquals(1, (int) reader("mDetectionStrategy"));
		mEngine.setScanningHotSpotHeightAsync(0.05f);
		idle();
		// The thinner band of 0.05 switches the strategy from 1 to 2.
		assertEquals(2, (int) reader("mDetectionStrategy"));
		mEngine.setScanningHotSpotHeightAsync(1.5f);
		idle();
		// The height of 1.5 is out of range and changes nothing, so the band is still the one for
		// 0.05: 0.5 - 0.025 = 0.475.
		assertBand(0.475f, 0f, 0.05f, 1f);

		Camera.Parameters parameters = parameters(0);
		shadowOf(parameters).initSupportedPreviewSizes();
		shadowOf(parameters).addSupportedPreviewSize(480, 640);
		mEngine.setHighDensityModeEnabledAsync(true);
		mEngine.setScanningHotSpotHeightAsync(0.2f);
		idle();
		// With only a 480x640 preview size and high density mode on, the same height of 0.2 is
		// laid along y instead of x.
		assertBand(0f, 0.4f, 1f, 0.2f);
	}

	/**
	 * Compares the reader's band, in the order x, y, width and height, within 1e-4.
	 */
	private void assertBand(float... area) {
		float[] band = reader("mRestrictedArea");
		for (int i = 0; i < 4; i++) {
			assertEquals(area[i], band[i], 1e-4);
		}
	}

	@Test
	public void valuesOutsideTheirRangeAreReplaced() {
		mSettings.setMsiPlesseyChecksumType(7);
		mSettings.setWorkingRange(null);
		initialize();

		// Checksum type 7 is out of range and comes back as 1, and a null working range comes back
		// as -1.
		assertEquals(1, (int) reader("mMsiPlesseyChecksumType"));
		assertEquals(-1, (int) reader("mWorkingRange"));
		assertEquals("0000000000000000", reader("mDeviceId"));
	}

	@Test
	public void missingCameraIsRefusedAndOneThatFailsToOpenShowsTheDialog() {
		initialize();
		// No camera with id 1 has been added, so the request is refused at once.
		assertFalse(mEngine.setCameraFacingDirectionAsync(1));

		ShadowCamera.clearCameraInfo();
		mEngine.startScanningAsync();
		idle();
		// The main looper is run as well, because the dialog is only found after it runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Camera Error",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void focusModeFollowsTheEngineTriggerAndRange() {
		Camera.Parameters parameters = parameters(0);
		shadowOf(parameters).setSupportedFocusModes("auto", "macro", "continuous-picture");
		start();
		send(frame());
		// With no tap and continuous focus supported, the continuous mode is chosen.
		assertEquals("continuous-picture", camera().getParameters().getFocusMode());

		mEngine.setWorkingRangeAsync(ScanditSDK.WorkingRange.HIGH_DENSITY);
		mEngine.autoFocusAtPointAsync(new PointF(0.5f, 0.5f));
		send(frame());
		// After the tap and the high density range, the macro mode is chosen.
		assertEquals("macro", camera().getParameters().getFocusMode());

		mEngine.setWorkingRangeAsync(ScanditSDK.WorkingRange.STANDARD_RANGE);
		send(frame());
		// The tap is still in place, so the standard range falls back to auto rather than
		// continuous.
		assertEquals("auto", camera().getParameters().getFocusMode());
	}

	@Test
	public void legacyModeKeepsAFixedOrientationAndNoKnownLocationIsHandedOn() {
		mParams.isLegacy = true;
		start();
		int displayOrientation = shadowOf(camera()).getDisplayOrientation();
		mEngine.setPreviewRotationAsync(180);
		send(frame());

		assertEquals(1, (int) reader("mOrientation"));
		assertEquals(90, (int) reader("mDefaultDetectorAngle"));
		// In legacy mode the display orientation stays as it was at start, although a rotation of
		// 180 was asked for.
		assertEquals(displayOrientation, shadowOf(camera()).getDisplayOrientation());
		// No scan location reaches the reader in legacy mode.
		assertNull(reader("mScanLocation"));
	}
}
