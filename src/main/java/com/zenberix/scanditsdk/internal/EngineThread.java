/*
 * Runs barcode recognition on its own handler thread, which owns the camera and the native reader.
 * Most public Async methods post a message to EngineHandler, which applies it in order on that
 * thread. Preview frames arrive through CameraPreviewCallback and are queued as PROCESS_FRAME
 * messages; processFrame passes each one through the reader, the scan session and the registered
 * listeners, then hands the buffer back to the camera. setup must run before any posting call, and
 * the INITIALIZE message must be handled before reader-dependent messages, because it creates the
 * reader and applies the scan settings. Commands that change camera or scan state first drop
 * queued frames and then reset the camera's callback buffers.
 */
package com.zenberix.scanditsdk.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;

import com.zenberix.scanditsdk.ScanditSDKBarcodeReader;
import com.zenberix.scanditsdk.ScanditSDKScanSettings;
import com.zenberix.scanditsdk.interfaces.ScanditSDK;
import com.zenberix.scanditsdk.interfaces.ScanditSDKCaptureListener;
import com.zenberix.scanditsdk.interfaces.ScanditSDKOnScanListener;
import com.zenberix.scanditsdk.internal.location.LocationHub;
import com.scandit.base.camera.SbCamera;
import com.scandit.base.camera.SbCameraListener;
import com.scandit.base.camera.SbDeviceProfile;
import com.scandit.base.camera.SbFocusEvent;
import com.scandit.base.system.SbSystemUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Extends HandlerThread so its own looper serves as the engine queue; the constructor starts the
 * thread, so getLooper in setup has a looper to return.
 */
public class EngineThread extends HandlerThread {
	/**
	 * Passed to System.loadLibrary the first time initializeReader needs a reader.
	 */
	private static final String SCANDIT_SDK_SHARED_LIBRARY_NAME = "scanditsdk-android-4.3.3";

	/**
	 * Held weakly so the shared instance can be collected once no caller keeps it; getInstance
	 * then builds a fresh one.
	 */
	private static WeakReference<EngineThread> sInstanceReference = null;

	/**
	 * Stays null until setup runs, and every posting method dereferences it, so setup must come
	 * first.
	 */
	private Handler mHandler = null;
	private UIHandler mUIHandler = null;
	private SbCamera mCamera = null;
	private ScanditSDKBarcodeReader mBarcodeReader = null;
	private SurfaceHolder mPreviewSurface = null;
	/**
	 * Created once per instance; the same callback object is handed to the camera on every
	 * initialize.
	 */
	private CameraPreviewCallback mPreviewCallback = new CameraPreviewCallback();
	private CameraEventListener mCameraEventListener = new CameraEventListener();

	/**
	 * Read both by the camera callback and by processFrame; while false, frames are returned to
	 * the camera unprocessed.
	 */
	private boolean mProcessFrames = false;
	private ProcessFrameCallback mProcessFrameCallback = null;
	private WeakReference<ScanditSDKCaptureListener> mCaptureListener = null;
	/**
	 * Weak references, so the engine does not keep listeners alive; the list is only changed on
	 * the engine thread through the add and remove messages.
	 */
	private List<WeakReference<ScanditSDKOnScanListener>> mOnScanListeners = null;

	private ScanditSDKScanSettings mScanSettings = null;
	private SbDeviceProfile mDeviceProfile = null;

	/**
	 * When set, preview rotation is fixed at 90 degrees and display-rotation polling is never
	 * started.
	 */
	private boolean mIsLegacy = false;

	/**
	 * -1 matches no display rotation, so the first checkOrientation after setup always applies
	 * one.
	 */
	private int mLastRotation = -1;

	private ScanSession mScanSession = null;

	private Context mContext = null;

	/**
	 * Stays NO until setup switches it to IF_AVAILABLE; while NO, updateLocation returns at once.
	 */
	private LocationGathering mLocationGathering = LocationGathering.NO;
	/**
	 * Starting at 0 makes the first processed frame poll for a location.
	 */
	private long mLastLocationPoll = 0L;

	public enum LocationGathering {
		IF_AVAILABLE,
		NO
	}

	/**
	 * Returns the live shared instance, or creates one and stores a new weak reference when none
	 * exists or the old one was collected; a fresh instance has no handler until setup is called
	 * on it.
	 */
	public static EngineThread getInstance() {
		EngineThread instance = null;
		if (sInstanceReference != null) {
			instance = sInstanceReference.get();
		}

		if (instance == null) {
			instance = new EngineThread();
			sInstanceReference = new WeakReference<EngineThread>(instance);
		}

		return instance;
	}

	/**
	 * Creating the camera and the listener list here, and starting the thread, lets setup later
	 * attach handlers to this thread's looper.
	 */
	public EngineThread() {
		super("engine thread");

		mOnScanListeners = new ArrayList<WeakReference<ScanditSDKOnScanListener>>();
		mCamera = new SbCamera();

		start();
	}

	/**
	 * False both after a stop and during a pause, since both clear the frame flag.
	 */
	public boolean isScanning() {
		return mProcessFrames;
	}

	/**
	 * The int travels boxed as Message.obj and is unboxed by the handler's Integer cast.
	 */
	public void setMaxNumberOfCodesPerFrameAsync(int maxNumberOfCodesPerFrame) {
		mHandler.sendMessage(mHandler.obtainMessage(
				EngineHandler.SET_MAX_NUMBER_OF_CODES_PER_FRAME,
				maxNumberOfCodesPerFrame));
	}

	public void resetAsync() {
		mHandler.sendEmptyMessage(EngineHandler.RESET_ENGINE);
	}

	/**
	 * The value goes in arg1, not obj, matching the handler's read of msg.arg1; the range check
	 * happens later on the engine thread.
	 */
	public void setMsiPlesseyChecksumTypeAsync(int msiPlesseyChecksumType) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_MSI_PLESSEY_CHECKSUM_TYPE, msiPlesseyChecksumType, 0));
	}

	public void addOnScanListenerAsync(ScanditSDKOnScanListener scanListener) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ADD_ON_SCAN_LISTENER, scanListener));
	}

	public void setMicroDataMatrixEnabledAsync(boolean enabled) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_MICRO_DATA_MATRIX, enabled));
	}

	/**
	 * Acts on the reader right away on the caller's thread, unlike the Async variant; the reader
	 * exists only after initializeReader has run.
	 */
	public void setMicroDataMatrixEnabled(boolean enabled) {
		mBarcodeReader.setImprovedMicroDataMatrixRecognitionActive(enabled);
	}

	public void removeOnScanListenerAsync(ScanditSDKOnScanListener scanListener) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.REMOVE_ON_SCAN_LISTENER, scanListener));
	}

	public boolean isLegacy() {
		return mIsLegacy;
	}

	public void setProcessFrameCallbackAsync(ProcessFrameCallback processFrameCallback) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_PROCESS_FRAME_CALLBACK, processFrameCallback));
	}

	private void setProcessFrameCallback(ProcessFrameCallback processFrameCallback) {
		mProcessFrameCallback = processFrameCallback;
	}

	public void setCaptureListenerAsync(ScanditSDKCaptureListener captureListener) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_CAPTURE_LISTENER, captureListener));
	}

	public void setWorkingRangeAsync(ScanditSDK.WorkingRange workingRange) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_WORKING_RANGE, workingRange));
	}

	public void setScanningHotSpotAsync(float x, float y) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_SCANNING_HOT_SPOT, new PointF(x, y)));
	}

	public SbCamera getCamera() {
		return mCamera;
	}

	/**
	 * mDeviceProfile is set by initializeReader, so this needs initialization first.
	 */
	public boolean supportsCameraFacing(int cameraFacing) {
		return mDeviceProfile.hasCamera(cameraFacing);
	}

	/**
	 * Returns false without posting anything when the device lacks that camera; true only means
	 * the switch is queued, not yet applied.
	 */
	public boolean setCameraFacingDirectionAsync(int cameraFacing) {
		if (!mDeviceProfile.hasCamera(cameraFacing)) {
			return false;
		}

		removePendingFramesAsync();
		mHandler.sendMessage(mHandler.obtainMessage(
				EngineHandler.SET_CAMERA_FACING_DIRECTION, cameraFacing));
		readdPendingCallbackBuffersAsync();

		return true;
	}

	/**
	 * Queued frames would otherwise be processed before the next command; removing them also means
	 * their buffers never reach reuseCallbackBuffer.
	 */
	private void removePendingFramesAsync() {
		mHandler.removeMessages(EngineHandler.PROCESS_FRAME);
	}

	/**
	 * Posted after the command, so the buffers are reset on the engine thread only once the
	 * command has run, replacing those held by the frames dropped above.
	 */
	private void readdPendingCallbackBuffersAsync() {
		mHandler.sendEmptyMessage(EngineHandler.READD_PENDING_CALLBACK_BUFFERS);
	}

	/**
	 * Only front and back are reported; any facing other than FRONT reads as back.
	 */
	public int getCameraFacingDirection() {
		if (mCamera.getCameraFacing() == SbCamera.CameraFacing.FRONT) {
			return Camera.CameraInfo.CAMERA_FACING_FRONT;
		} else {
			return Camera.CameraInfo.CAMERA_FACING_BACK;
		}
	}

	public void setScanningHotSpotHeightAsync(float height) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_SCANNING_HOT_SPOT_HEIGHT, height));
	}

	public boolean hasTorch() {
		return mCamera.hasTorch();
	}

	public SbCamera.TorchState getTorchState() {
		return mCamera.getTorchState();
	}

	/**
	 * This can change the torch state to/from switching in-between
	 */
	public void switchTorchOnAsync(boolean turnOn) {
		// Synchronized on the instance, so two callers cannot both see ON or OFF and both move the
		// torch into a switching state.
		synchronized (this) {
			// With the camera stopped, only the wanted state is recorded; no restart is queued.
			if (!mCamera.isRunning()) {
				mCamera.setTorchState(turnOn ? SbCamera.TorchState.ON : SbCamera.TorchState.OFF);
				return;
			}

			// Only OFF with turnOn, or ON without it, goes on; a request made while switching, or
			// for the state already in place, is ignored.
			if (turnOn && mCamera.getTorchState() != SbCamera.TorchState.OFF) {
				return;
			} else if (!turnOn && mCamera.getTorchState() != SbCamera.TorchState.ON) {
				return;
			}

			if (turnOn) {
				mCamera.setTorchState(SbCamera.TorchState.SWITCHING_ON);
			} else {
				mCamera.setTorchState(SbCamera.TorchState.SWITCHING_OFF);
			}

			// The actual change happens when SWITCH_TORCH restarts the camera, wrapped in the same
			// frame drop and buffer reset as the scan-state commands.
			removePendingFramesAsync();
			mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SWITCH_TORCH));
			readdPendingCallbackBuffersAsync();
		}
	}

	public void set1DScanningEnabledAsync(boolean enabled) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_1D_SCANNING, enabled));
	}

	public void set2DScanningEnabledAsync(boolean enabled) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_2D_SCANNING, enabled));
	}

	public void setSymbologyEnabledAsync(ScanditSDK.Symbology symbology, boolean enabled) {
		mHandler.sendMessage(mHandler.obtainMessage(
				EngineHandler.ENABLE_SYMBOLOGY,
				new SymbologyEnableCommand(symbology, enabled)));
	}

	public void setInverseRecognitionEnabledAsync(boolean enabled) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_COLOR_INVERTED_2D_RECOGNITION, enabled));
	}

	public void setRestrictActiveScanningAreaAsync(boolean restrict) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_RESTRICT_ACTIVE_SCANNING_AREA, restrict));
	}

	public void setForce2DRecognitionEnabledAsync(boolean forced) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_FORCE_2D_RECOGNITION, forced));
	}

	/**
	 * Overloads differ only in type: a float goes out as a relative zoom, an int as an absolute
	 * one, so an int literal picks the absolute path.
	 */
	public void setZoomAsync(float percentage) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_ZOOM_RELATIVE, percentage));
	}

	public void setZoomAsync(int percentage) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_ZOOM_ABSOLUTE, percentage));
	}

	public void setBlurryRecognitionEnabledAsync(boolean enabled) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_BLURRY_1D_SCANNING, enabled));
	}

	public void setSharpRecognitionEnabledAsync(boolean enabled) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_SHARP_1D_SCANNING, enabled));
	}

	public void setCheckDefaultLocationAsync(boolean enabled) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_CHECK_DEFAULT_LOCATION, enabled));
	}

	public void setAutoFocusEnabledAsync(boolean enabled) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_AUTO_FOCUS, enabled));
	}

	public void setRecordAllScansAsync(boolean enabled) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_RECORD_ALL_SCANS, enabled));
	}

	public void setHighDensityModeEnabledAsync(boolean enabled) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_HIGH_DENSITY_MODE, enabled));
	}

	public void setFedexModeEnabledAsync(boolean enabled) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_FEDEX_MODE, enabled));
	}

	public SbDeviceProfile getDeviceProfile() {
		return mDeviceProfile;
	}

	public void setPreviewSurfaceAsync(SurfaceHolder previewSurface) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_PREVIEW_SURFACE, previewSurface));
	}

	/**
	 * Rotation goes in arg1, which the handler reads for SET_PREVIEW_ROTATION.
	 */
	public void setPreviewRotationAsync(int rotationDegrees) {
		Message msg = mHandler.obtainMessage(EngineHandler.SET_PREVIEW_ROTATION);
		msg.arg1 = rotationDegrees;
		mHandler.sendMessage(msg);
	}

	/**
	 * Put at the front of the queue so a focus request overtakes frames and settings already
	 * waiting.
	 */
	public void autoFocusAtPointAsync(PointF touchPoint) {
		mHandler.sendMessageAtFrontOfQueue(
				mHandler.obtainMessage(
						EngineHandler.AUTO_FOCUS_AT_POINT,
						touchPoint));
	}

	/**
	 * On the engine thread, a stop also closes the camera, unlike a pause.
	 */
	public void stopScanningAsync() {
		removePendingFramesAsync();
		mHandler.sendMessage(
				mHandler.obtainMessage(
						EngineHandler.CHANGE_SCAN_STATE,
						ScanStateChange.STOP));
		readdPendingCallbackBuffersAsync();
	}

	public void startScanningAsync() {
		removePendingFramesAsync();
		mHandler.sendMessage(
				mHandler.obtainMessage(
						EngineHandler.CHANGE_SCAN_STATE,
						ScanStateChange.START));
		readdPendingCallbackBuffersAsync();

	}

	public void pauseScanningAsync() {
		removePendingFramesAsync();
		mHandler.sendMessage(
				mHandler.obtainMessage(
						EngineHandler.CHANGE_SCAN_STATE,
						ScanStateChange.PAUSE));
		readdPendingCallbackBuffersAsync();
	}

	public void resumeScanningAsync() {
		removePendingFramesAsync();
		mHandler.sendMessage(
				mHandler.obtainMessage(
						EngineHandler.CHANGE_SCAN_STATE,
						ScanStateChange.RESUME));
		readdPendingCallbackBuffersAsync();
	}

	/**
	 * Runs on the engine thread. START opens the camera before enabling frames and resets the
	 * reader, so nothing from an earlier run carries over. PAUSE only clears the flag: the camera
	 * keeps delivering frames, and their buffers are handed straight back.
	 */
	private void changeScanState(ScanStateChange scanStateChange) {
		switch (scanStateChange) {
		case PAUSE:
			mProcessFrames = false;
			break;
		case START:
			doStartScanning();
			mBarcodeReader.resetEngine();
			break;
		case STOP:
			doStopScanning();
			doCloseCamera();
			break;
		case RESUME:
			mProcessFrames = true;
			mBarcodeReader.resetEngine();

			// Without scan listeners, start over with a fresh session.
			if (mOnScanListeners.isEmpty()) {
				mScanSession.reset();
			}
			break;
		}
	}

	private void doCloseCamera() {
		mCamera.close();
	}

	private void doStopScanning() {
		mProcessFrames = false;
		mCamera.stop();
	}

	private void doStartScanning() {
		startCamera();
		mProcessFrames = true;
	}

	/**
	 * Order matters: location, recognition, focus feedback, session update, frame callback, scan
	 * listeners, capture listener, and last the buffer return.
	 */
	private void processFrame(byte[] frameData) {
		if (mCamera == null) {
			return;
		}

		// Frames queued before a pause or stop still arrive here; their buffer must still go back
		// or the camera runs out of buffers.
		if (!mProcessFrames) {
			mCamera.reuseCallbackBuffer(frameData);
			return;
		}

		updateLocation();
		mBarcodeReader.processImage(
				frameData, frameData.length, mCamera.getPreviewWidth(), mCamera.getPreviewHeight());

		// After each image, the reader's current focus request is turned into a camera focus
		// event.
		SbFocusEvent focusEvent = generateFocusEventFromEngine();
		mCamera.handleAutoFocusEvent(focusEvent);

		ArrayList<Code> results = getFrameBarcodes();
		mScanSession.update(results);

		// The frame callback sees every processed frame, while scan listeners are only told when
		// the session has newly decoded codes.
		if (mProcessFrameCallback != null) {
			mProcessFrameCallback.onFrameCompleted(mScanSession);
		}

		informOnScanListeners();

		// The capture listener gets the raw frame before the buffer is handed back.
		if (mCaptureListener != null && mCaptureListener.get() != null) {
			mCaptureListener.get().didCaptureImage(
					frameData, mCamera.getPreviewWidth(), mCamera.getPreviewHeight());
		}

		// Returned last because the capture listener reads frameData; returning it sooner would
		// let the camera refill it while still in use.
		mCamera.reuseCallbackBuffer(frameData);
	}

	/**
	 * Skips all work when there are no listeners or no new codes. Listeners are called in the
	 * order they were added, and the session is checked after each one, so a stop or pause request
	 * ends the loop and later listeners are not called for that frame.
	 */
	private void informOnScanListeners() {
		if (mOnScanListeners.isEmpty() || !mScanSession.hasNewlyDecodedCodes()) {
			return;
		}

		for (WeakReference<ScanditSDKOnScanListener> listener : mOnScanListeners) {
			if (listener.get() == null)
				continue;

			listener.get().didScan(mScanSession);

			// A stop resets the whole session before stopping. A pause keeps the decoded codes and
			// clears only the requests, so a later resume does not pause again at once.
			if (mScanSession.hasUserRequestedStop()) {
				mScanSession.reset();
				changeScanState(ScanStateChange.STOP);
				return;
			} else if (mScanSession.hasUserRequestedPause()) {
				changeScanState(ScanStateChange.PAUSE);
				mScanSession.resetUserRequests();
				return;
			}
		}
	}

	/**
	 * Each result is a JSON document as bytes, decoded with the platform default charset; a result
	 * that fails to parse is skipped, and the rest of the frame is still returned.
	 */
	private ArrayList<Code> getFrameBarcodes() {
		ArrayList<Code> barcodes = new ArrayList<Code>();

		for (byte[] result : mBarcodeReader.fetchResults()) {
			try {
				Code barcode = Code.createFromJSON(new String(result));
				barcodes.add(barcode);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return barcodes;
	}

	/**
	 * The reader reports x, y, width and height, while Rect wants left, top, right and bottom: for
	 * example, [10, 20, 100, 50] becomes Rect(10, 20, 110, 70).
	 */
	private SbFocusEvent generateFocusEventFromEngine() {
		int[] area = mBarcodeReader.getFocusRect();
		Rect focusArea = new Rect(
				area[0], area[1], area[2] + area[0],  area[3] + area[1]);
		int range = mBarcodeReader.getFocusRangeRestriction();
		int trigger = mBarcodeReader.getFocusTrigger();

		return generateFocusEvent(focusArea, range, trigger);
	}

	/**
	 * Maps the engine's focus range restriction (0 near, 1 far, 2 none) and
	 * focus trigger (0 none, 1 on area, 2 continuous) to a camera focus event.
	 */
	private SbFocusEvent generateFocusEvent(Rect rect, int range, int trigger) {
		// Range or trigger values outside the listed cases leave the matching field as
		// SbFocusEvent created it.
		SbFocusEvent event = new SbFocusEvent();
		event.area = rect;

		switch (range) {
			case 0:
				event.rangeRestriction = SbFocusEvent.RangeRestriction.NEAR;
				break;
			case 1:
				event.rangeRestriction = SbFocusEvent.RangeRestriction.FAR;
				break;
			case 2:
				event.rangeRestriction = SbFocusEvent.RangeRestriction.NONE;
				break;
		}

		switch (trigger) {
			case 0:
				event.trigger = SbFocusEvent.Trigger.NONE;
				break;
			case 1:
				event.trigger = SbFocusEvent.Trigger.ON_AREA;

				// Macro mode is chosen only when the camera supports it and the range is
				// restricted to NEAR; any other ON_AREA event uses auto.
				if (mCamera.hasMacroMode() && event.rangeRestriction == SbFocusEvent.RangeRestriction.NEAR) {
					event.mode = "macro";
				} else {
					event.mode = "auto";
				}
				break;
			case 2:
				event.trigger = SbFocusEvent.Trigger.CONTINUOUS;
				event.mode = "continuous-picture";
				break;
		}

		return event;
	}

	/**
	 * Must run before any Async call. It builds the engine handler on this thread's looper and the
	 * UI handler on the main looper.
	 */
	public void setup(Context context) {
		mContext = context;
		mHandler = new EngineHandler(getLooper());

		mUIHandler = new UIHandler(Looper.getMainLooper());

		// The session, capture listener, frame callback and last rotation are reset so a reused
		// instance starts without listeners from an earlier run.
		mScanSession = new ScanSession(1000);
		mCaptureListener = null;
		mLastRotation = -1;
		mProcessFrameCallback = null;

		mCamera.addListener(mCameraEventListener);
		mLocationGathering = LocationGathering.IF_AVAILABLE;
	}

	private void updateLocation() {
		if (mLocationGathering == LocationGathering.NO) {
			return;
		}

		// GPS queries can be expensive, just do this once every 10 sec
		long curTime = System.currentTimeMillis();
		// The poll runs when more than 10000 ms have passed. For example, after a poll at 15000, a
		// frame at 25000 gives exactly 10000 and does not poll, while one at 25001 does.
		if (curTime - mLastLocationPoll > 10000L) {
			setScanLocation(LocationHub.getInstance().getLastKnownLocation(mContext));
			mLastLocationPoll = curTime;
		}
	}

	/**
	 * Public entry to reader setup; it posts INITIALIZE with the same frame drop and buffer reset
	 * as the scan-state commands.
	 */
	public void initialize(final EngineSetupParams param) {
		removePendingFramesAsync();
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.INITIALIZE, param));
		readdPendingCallbackBuffersAsync();
	}

	/**
	 * The camera is set up again on every call, with the torch off and the preferred facing; any
	 * preference other than front means the back camera.
	 */
	private void initializeReader(EngineSetupParams param) {
		// Init camera
		mCamera.initialize(param.deviceProfile, mPreviewCallback);
		mCamera.setTorchState(SbCamera.TorchState.OFF);

		SbCamera.CameraFacing cameraFacing = SbCamera.CameraFacing.BACK;
		if (param.scanSettings.getCameraFacingPreference() == Camera.CameraInfo.CAMERA_FACING_FRONT)
			cameraFacing = SbCamera.CameraFacing.FRONT;
		mCamera.setCameraFacing(cameraFacing);

		mDeviceProfile = param.deviceProfile;
		mIsLegacy = param.isLegacy;

		// The native library is loaded and the reader created only while no reader exists, so
		// later calls reuse the reader and skip the analytics setup.
		if (mBarcodeReader == null) {
			System.loadLibrary(SCANDIT_SDK_SHARED_LIBRARY_NAME);
			mBarcodeReader = ScanditSDKBarcodeReaderFactory.getInstance().subscribeForReader();
			// Without a reader from the factory, the method returns before the settings are
			// stored, rotation polling starts or any setting is applied.
			if (mBarcodeReader == null) {
				return;
			}

			mBarcodeReader.initialize(param.workingDirectory);
			setupAnalytics(param);
		}

		// Stored before applyScanSettings because setHotSpot writes into these settings.
		mScanSettings = param.scanSettings;

		// Start polling the display rotation
		if (!param.isLegacy) {
			// Starts the self-reposting rotation poll; legacy mode relies on its fixed rotation
			// instead.
			checkOrientation();
		}

		applyScanSettings(param.scanSettings);
	}

	/**
	 * Disables every symbology first, so only those the settings list end up enabled, then pushes
	 * each setting to the reader and camera.
	 */
	private void applyScanSettings(ScanditSDKScanSettings settings) {
		disableAllSymbologies();

		for (ScanditSDK.Symbology symbology : settings.getEnabledSymbologies()) {
			enableSymbology(symbology, true);
		}

		setWorkingRange(settings.getWorkingRange());

		setHotSpot(settings.getScanningHotSpot());

		setRelativeZoom(settings.getRelativeZoom());

		setColorInverted2dRecognitionEnabled(settings.isColorInverted2dRecognitionEnabled());

		setMsiPlesseyChecksumType(settings.getMsiPlesseyChecksumType());

		setMicroDataMatrixEnabled(settings.isMicroDataMatrixEnabled());

		// Enabling micro Data Matrix forces 2D recognition on, even when forcing is off in the
		// settings.
		setForce2dRecognition(settings.is2dRecognitionForced() || settings.isMicroDataMatrixEnabled());

		mScanSession.setCodeCachingDuration(settings.getCodeCachingDuration());
		mScanSession.setCodeDuplicateFilter(settings.getCodeDuplicateFilter());

		// Also changes the camera resolution, which drops queued frames and resets buffers.
		setHighResolutionMode(settings.isHighDensityModeEnabled());

		setRestrictActiveScanningArea(settings.isRestrictedAreaScanningEnabled());

		// Runs last because it reads the engine hot spot set by setHotSpot and the detection
		// strategy chosen by setRestrictActiveScanningArea.
		setScanningHotSpotHeight(settings.getScanningHotSpotHeight());
	}

	private void setForce2dRecognition(boolean enabled) {
		mBarcodeReader.force2dRecognition(enabled);
	}

	private void setColorInverted2dRecognitionEnabled(boolean enable) {
		mBarcodeReader.setInverseDetectionActive(enable);
	}

	/**
	 * A device ID that is null or shorter than 16 characters is swapped for a fixed 16-character
	 * value before it reaches the reader; the swap is written back into param.
	 */
	private void setupAnalytics(EngineSetupParams param) {
		String appIdentifier = param.packageName;

		if (param.deviceId == null || param.deviceId.length() < 16) {
			param.deviceId = "0000000000000000";
		}

		mBarcodeReader.setLegacyDeviceId(param.deviceId);
		mBarcodeReader.setDeviceId(param.deviceId);
		mBarcodeReader.setDeviceModel(Build.MODEL);
		mBarcodeReader.setPlatform("android");
		mBarcodeReader.setPlatformVersion(Build.VERSION.RELEASE);
		mBarcodeReader.setUsedFramework(ScanditSDKGlobals.usedFramework);

		mBarcodeReader.setupLicenseInformation(param.appKey, appIdentifier);
	}


	/**
	 * A null range maps to -1; STANDARD_RANGE, LONG_RANGE and HIGH_DENSITY map to 0, 1 and 2.
	 */
	private int translateWorkingRangeToInt(ScanditSDK.WorkingRange workingRange) {
		int range = -1;
		if (workingRange != null) {
			switch (workingRange) {
			case STANDARD_RANGE:
				range = 0;
				break;
			case LONG_RANGE:
				range = 1;
				break;
			case HIGH_DENSITY:
				range = 2;
				break;
			}
		}
		return range;
	}

	/**
	 * Tries once more after 500 ms. An interrupted sleep is ignored, and a second failure is
	 * reported on the main thread through the UI handler.
	 */
	private void startCamera() {
		try {
			mCamera.start(mContext);
		} catch (Exception e1) {
			// wait for the resources to be available again.
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {}

			try {
				mCamera.start(mContext);
			} catch (Exception e2) {
				e2.printStackTrace();
				mUIHandler.sendMessage(
					Message.obtain(mUIHandler, UIHandler.CAMERA_OPEN_FAILED));
			}
		}
	}

	/**
	 * Matches by identity. The break is needed because the for-each iterator would throw if the
	 * loop went on after the list changed; only the first match is removed.
	 */
	private void removeOnScanListener(ScanditSDKOnScanListener scanListener) {
		for (WeakReference<ScanditSDKOnScanListener> l : mOnScanListeners) {
			if (l.get() == scanListener) {
				mOnScanListeners.remove(l);
				break;
			}
		}
	}

	/**
	 * Reapplies the preview rotation only when the display rotation changed, then always reposts
	 * itself 20 ms later, so once started it runs for as long as the looper does.
	 */
	private void checkOrientation() {
		int rotation = SbSystemUtils.getDisplayRotation(mContext);
		if (rotation != mLastRotation) {
			setPreviewRotation(rotation);
			mLastRotation = rotation;
		}
		mHandler.sendEmptyMessageDelayed(EngineHandler.CHECK_ORIENTATION, 20);
	}

	/**
	 * Null listeners and ones already present, compared by identity, are ignored, so each listener
	 * is informed at most once per frame.
	 */
	private void addOnScanListener(ScanditSDKOnScanListener scanListener) {
		if (scanListener == null) {
			return;
		}

		for (WeakReference<ScanditSDKOnScanListener> l : mOnScanListeners) {
			if (l.get() == scanListener) {
				return;
			}
		}

		mOnScanListeners.add(new WeakReference<ScanditSDKOnScanListener>(scanListener));
	}

	private void resetEngine() {
		mBarcodeReader.resetEngine();
	}

	private void setMaxNumberOfCodesPerFrame(int numberOfCodesPerFrame) {
		mBarcodeReader.setMaxNumberOfCodesPerFrame(numberOfCodesPerFrame);
	}

	private void focusAtPoint(PointF p) {
		mBarcodeReader.focusAtPoint(p.x, p.y);
	}

	/**
	 * Toggles only the 1D symbologies listed; the 2D ones (PDF417, Data Matrix, QR, Aztec) are
	 * left as they are.
	 */
	private void enable1dRecognition(boolean enabled) {
		mBarcodeReader.enableEan13Upc12(enabled);
		mBarcodeReader.enableEan13Upc12(enabled);
		mBarcodeReader.enableUpce(enabled);
		mBarcodeReader.enableCode39(enabled);
		mBarcodeReader.enableItf(enabled);
		mBarcodeReader.enableEan128(enabled);
		mBarcodeReader.enableCode93(enabled);
		mBarcodeReader.enableMsiPlessey(enabled);
		mBarcodeReader.enableGS1DataBar(enabled);
		mBarcodeReader.enableGS1DataBarExpanded(enabled);
		mBarcodeReader.enableCodabar(enabled);
		mBarcodeReader.enableEan8(enabled);
	}

	private void enable2dRecognition(boolean enabled) {
		mBarcodeReader.setEnable2dRecognition(enabled);
	}

	public void enableSharpRecognition(boolean enabled) {
		mBarcodeReader.setEnableSharpRecognition(enabled);
	}

	public void enableBlurryRecognition(boolean enabled) {
		mBarcodeReader.setEnableBlurryRecognition(enabled);
	}

	public void enableColorInverted2dRecognition(boolean enable) {
		mBarcodeReader.setInverseDetectionActive(enable);
	}

	/**
	 * Picks detection strategy 2 for a restricted area of height at most 0.1, 1 for a taller
	 * restricted area, and 0 when unrestricted. For example, a restricted area of height 0.08
	 * gives 2, and one of 0.3 gives 1.
	 */
	private void setRestrictActiveScanningArea(boolean restrictActiveScanningArea) {
		float restrictedAreaHeight = mBarcodeReader.getRelativeRestrictedAreaHeight();
		if (restrictActiveScanningArea && restrictedAreaHeight <= 0.1) {
			mBarcodeReader.setDetectionStrategy(2);
		} else if (restrictActiveScanningArea) {
			mBarcodeReader.setDetectionStrategy(1);
		} else {
			mBarcodeReader.setDetectionStrategy(0);
		}
	}

	/**
	 * Writes into mScanSettings, which is only set by initializeReader, then recomputes the
	 * reader's hot spot.
	 */
	public void setHotSpot(final PointF hotSpot) {
		mScanSettings.setScanningHotSpot(hotSpot.x, hotSpot.y);
		updateEngineScanningHotSpot();
	}

	/**
	 * Rotates the normalized hot spot about the centre by minus the display rotation, fixed at 90
	 * in legacy mode, and mirrors it for the front camera. For example, (0.5, 0.3) at 90 degrees
	 * maps to (0.3, 0.5), and to (0.7, 0.5) on the front camera.
	 */
	private void updateEngineScanningHotSpot() {
		PointF hotSpot = mScanSettings.getScanningHotSpot();

		int rotation = SbSystemUtils.getDisplayRotation(mContext);
		if (mIsLegacy) {
			rotation = 90;
		}

		Matrix rotationMatrix = new Matrix();
		rotationMatrix.postRotate(-rotation, 0.5f, 0.5f);
		if (mCamera.getCameraFacing() == SbCamera.CameraFacing.FRONT) {
			rotationMatrix.postScale(-1, 1, 0.5f, 0.5f);
		}

		float[] scanningPoint = new float[] {
				hotSpot.x, hotSpot.y
		};

		rotationMatrix.mapPoints(scanningPoint);
		mBarcodeReader.setHotSpot(scanningPoint[0], scanningPoint[1]);
	}

	/**
	 * A null range reaches the reader as -1.
	 */
	public void setWorkingRange(ScanditSDK.WorkingRange workingRange) {
		mBarcodeReader.setWorkingRange(translateWorkingRangeToInt(workingRange));
	}

	private void setCheckDefaultLocation(boolean enable) {
		mBarcodeReader.setEnableCheckDefaultLocation(enable);
	}

	private void setRecordAllScans(boolean enabled) {
		mBarcodeReader.setRecordAllScans(enabled);
	}

	public void setMsiPlesseyChecksumType(int checksumType) {
		// Out-of-range values fall back to checksum type 1.
		if (checksumType > 4 || checksumType < 0) {
			checksumType = 1;
		}

		mBarcodeReader.setMsiPlesseyChecksumType(checksumType);
	}

	private void setHighResolutionMode(boolean enable) {
		mBarcodeReader.setHighDensityModeEnabled(enable);
		mCamera.setHighResolutionMode(enable, mContext);

		//don't process older frames and release the buffers reserved on the previous camera resolution.
		mHandler.removeMessages(EngineHandler.PROCESS_FRAME);
		mCamera.resetCallbackBuffers();
	}

	private void setFedexMode(boolean enable) {
		mBarcodeReader.setFedexModeEnabled(enable);
	}

	public void setCaptureListener(ScanditSDKCaptureListener captureListener) {
		mCaptureListener = new WeakReference<ScanditSDKCaptureListener>(captureListener);
	}

	/**
	 * Heights outside 0 to 1, or a call before the reader exists, are ignored.
	 */
	private void setScanningHotSpotHeight(final float height) {
		if (height < 0 || height > 1 || mBarcodeReader == null) {
			return; // Specified height is invalid.
		}

		// calculate to keep the hotspot centered.
		double hotspotY = mBarcodeReader.getHotSpotY();
		int oldDetectionStrategy = mBarcodeReader.getDetectionStrategy();

		// The band is centred on the hot spot, clamped at the top edge: a hot spot Y of 0.5 with
		// height 0.2 gives 0.4, and a hot spot Y of 0.05 gives 0.
		float adjustedY = (float) Math.max(hotspotY - (height / 2), 0.0);

		// In portrait preview the band spans the full width; otherwise the axes swap and it spans
		// the full height.
		if (mScanSession.getPreviewWidth() < mScanSession.getPreviewHeight()) {
			mBarcodeReader.setRelativeRestrictedArea(0.0f, adjustedY, 1.0f, height);
		} else {
			mBarcodeReader.setRelativeRestrictedArea(adjustedY, 0.0f, height, 1.0f);
		}

		// The strategy is moved between 1 and 2 only when it was already 1, so an unrestricted
		// setting stays unrestricted.
		if (oldDetectionStrategy == 1) {
			if (height <= 0.1) {
				mBarcodeReader.setDetectionStrategy(2);
			} else {
				mBarcodeReader.setDetectionStrategy(1);
			}
		}
	}

	/**
	 * A null surface stops the camera and frame processing but does not close the camera.
	 */
	private void setPreviewSurface(SurfaceHolder surfaceHolder) {
		mPreviewSurface = surfaceHolder;

		if (mPreviewSurface != null) {
			mCamera.setPreviewSurface(mPreviewSurface);
		} else {
			doStopScanning();
		}
	}

	/**
	 * Legacy mode always uses a detector angle of 90 and orientation 1, whatever rotation is
	 * passed.
	 */
	private void setPreviewRotation(int rot) {
		if (mIsLegacy) {
			mBarcodeReader.setDefaultDetectorAngle(90);
			mBarcodeReader.setOrientation(1);
			updateEngineScanningHotSpot();
			return;
		}

		mCamera.setDisplayOrientation(rot);

		// Rotations other than these four still set the display orientation but leave the reader's
		// angle and orientation as they were.
		switch (rot) {
		case 0:
			mBarcodeReader.setDefaultDetectorAngle(0);
			mBarcodeReader.setOrientation(4);
			break;
		case 90:
			mBarcodeReader.setDefaultDetectorAngle(90);
			mBarcodeReader.setOrientation(1);
			break;
		case 180:
			mBarcodeReader.setDefaultDetectorAngle(0);
			mBarcodeReader.setOrientation(3);
			break;
		case 270:
			mBarcodeReader.setDefaultDetectorAngle(90);
			mBarcodeReader.setOrientation(2);
			break;
		}

		updateEngineScanningHotSpot();
	}

	/**
	 * The camera restarts only when the facing actually changes; any value other than front means
	 * back.
	 */
	private void setCameraFacing(int cameraFacing) {
		SbCamera.CameraFacing facing = SbCamera.CameraFacing.BACK;
		if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			facing = SbCamera.CameraFacing.FRONT;

		if (facing != mCamera.getCameraFacing()) {
			mCamera.setCameraFacing(facing);
			mCamera.restart(mContext);
		}
	}

	private void setRelativeZoom(float percentage) {
		mCamera.setRelativeZoom(percentage);
	}

	private void setAbsoluteZoom(int percentage) {
		mCamera.setAbsoluteZoom(percentage);
	}

	private void enableSymbology(SymbologyEnableCommand cmd) {
		enableSymbology(cmd.symbology, cmd.enable);
	}

	/**
	 * Covers every symbology that enableSymbology can switch on, so applyScanSettings starts from
	 * an empty set.
	 */
	public void disableAllSymbologies() {
		mBarcodeReader.enableEan13Upc12(false);
		mBarcodeReader.enableEan13Upc12(false);
		mBarcodeReader.enableUpce(false);
		mBarcodeReader.enableCode39(false);
		mBarcodeReader.enablePdf417(false);
		mBarcodeReader.enableDataMatrix(false);
		mBarcodeReader.enableQR(false);
		mBarcodeReader.enableItf(false);
		mBarcodeReader.enableEan128(false);
		mBarcodeReader.enableCode93(false);
		mBarcodeReader.enableMsiPlessey(false);
		mBarcodeReader.enableGS1DataBar(false);
		mBarcodeReader.enableGS1DataBarExpanded(false);
		mBarcodeReader.enableCodabar(false);
		mBarcodeReader.enableEan8(false);
		mBarcodeReader.enableAztec(false);
	}

	/**
	 * EAN13 and UPC12 share one reader switch, so turning either off turns both off; CODE128 goes
	 * through enableEan128.
	 */
	public void enableSymbology(ScanditSDK.Symbology symbology, boolean enabled) {
		switch (symbology) {
		case EAN13:
			mBarcodeReader.enableEan13Upc12(enabled);
			break;
		case UPC12:
			mBarcodeReader.enableEan13Upc12(enabled);
			break;
		case UPCE:
			mBarcodeReader.enableUpce(enabled);
			break;
		case CODE39:
			mBarcodeReader.enableCode39(enabled);
			break;
		case PDF417:
			mBarcodeReader.enablePdf417(enabled);
			break;
		case DATAMATRIX:
			mBarcodeReader.enableDataMatrix(enabled);
			break;
		case QR:
			mBarcodeReader.enableQR(enabled);
			break;
		case ITF:
			mBarcodeReader.enableItf(enabled);
			break;
		case CODE128:
			mBarcodeReader.enableEan128(enabled);
			break;
		case CODE93:
			mBarcodeReader.enableCode93(enabled);
			break;
		case MSI_PLESSEY:
			mBarcodeReader.enableMsiPlessey(enabled);
			break;
		case GS1_DATABAR:
			mBarcodeReader.enableGS1DataBar(enabled);
			break;
		case GS1_DATABAR_EXPANDED:
			mBarcodeReader.enableGS1DataBarExpanded(enabled);
			break;
		case CODABAR:
			mBarcodeReader.enableCodabar(enabled);
			break;
		case EAN8:
			mBarcodeReader.enableEan8(enabled);
			break;
		case AZTEC:
			mBarcodeReader.enableAztec(enabled);
			break;
		}
	}

	/**
	 * Only restarts the camera; switchTorchOnAsync set the torch state before posting this
	 * message.
	 */
	private void doSwitchTorchOn() {
		mCamera.restart(mContext);
	}

	/**
	 * Bundles the symbology and its flag so both travel as one Message.obj.
	 */
	private final class SymbologyEnableCommand {
		ScanditSDK.Symbology symbology;
		boolean enable;

		SymbologyEnableCommand(ScanditSDK.Symbology symbology, boolean enable) {
			this.symbology = symbology;
			this.enable = enable;
		}
	}

	/**
	 * Sent as the obj of CHANGE_SCAN_STATE and applied by changeScanState.
	 */
	public enum ScanStateChange {
		PAUSE,
		START,
		STOP,
		RESUME
	}


	/**
	 * Runs every command on the engine thread, one at a time and in queue order. Each cast must
	 * match what the sender put in the message: most payloads travel in obj, while preview
	 * rotation and the MSI Plessey checksum type travel in arg1.
	 */
	private final class EngineHandler extends Handler {
		static final int INITIALIZE = 0;
		static final int SET_PREVIEW_SURFACE = 1;
		static final int SET_PREVIEW_ROTATION = 2;
		static final int PROCESS_FRAME = 3;
		static final int CHANGE_SCAN_STATE = 4;
		static final int ENABLE_1D_SCANNING = 5;
		static final int ENABLE_2D_SCANNING = 6;
		static final int ENABLE_SHARP_1D_SCANNING = 7;
		static final int ENABLE_BLURRY_1D_SCANNING = 8;
		static final int ENABLE_COLOR_INVERTED_2D_RECOGNITION = 9;
		static final int ENABLE_FORCE_2D_RECOGNITION = 10;
		static final int ENABLE_CHECK_DEFAULT_LOCATION = 11;
		static final int ENABLE_HIGH_DENSITY_MODE = 12;
		static final int ENABLE_AUTO_FOCUS = 13;
		static final int ENABLE_RECORD_ALL_SCANS = 14;
		static final int ENABLE_SYMBOLOGY = 15;
		static final int SET_CAMERA_FACING_DIRECTION = 16;
		static final int SET_WORKING_RANGE = 17;
		static final int SET_SCANNING_HOT_SPOT = 18;
		static final int SET_RESTRICT_ACTIVE_SCANNING_AREA = 19;
		static final int SET_SCANNING_HOT_SPOT_HEIGHT = 20;
		static final int SET_MAX_NUMBER_OF_CODES_PER_FRAME = 21;
		static final int AUTO_FOCUS_AT_POINT = 22;
		static final int SWITCH_TORCH = 23;
		static final int SET_ZOOM_RELATIVE = 24;
		static final int SET_ZOOM_ABSOLUTE = 25;
		static final int SET_CAPTURE_LISTENER = 26;
		static final int READD_PENDING_CALLBACK_BUFFERS = 27;
		static final int RESET_ENGINE = 28;
		static final int SET_MSI_PLESSEY_CHECKSUM_TYPE = 29;
		static final int ADD_ON_SCAN_LISTENER = 30;
		static final int ENABLE_MICRO_DATA_MATRIX = 31;
		static final int CHECK_ORIENTATION = 32;
		static final int ENABLE_FEDEX_MODE = 37;
		static final int REMOVE_ON_SCAN_LISTENER = 38;
		static final int SET_PROCESS_FRAME_CALLBACK = 39;

		public EngineHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case INITIALIZE:
				initializeReader((EngineSetupParams) msg.obj);
				break;

			case CHECK_ORIENTATION:
				checkOrientation();
				break;

			case SET_PREVIEW_SURFACE:
				setPreviewSurface((SurfaceHolder) msg.obj);
				break;

			case SET_PREVIEW_ROTATION:
				setPreviewRotation(msg.arg1);
				break;

			case PROCESS_FRAME:
				processFrame((byte[]) msg.obj);
				break;

			case CHANGE_SCAN_STATE:
				changeScanState((ScanStateChange) msg.obj);
				break;

			case ENABLE_1D_SCANNING:
				enable1dRecognition((Boolean) msg.obj);
				break;

			case ENABLE_2D_SCANNING:
				enable2dRecognition((Boolean) msg.obj);
				break;

			case ENABLE_SHARP_1D_SCANNING:
				enableSharpRecognition((Boolean) msg.obj);
				break;

			case ENABLE_BLURRY_1D_SCANNING:
				enableBlurryRecognition((Boolean) msg.obj);
				break;

			case ENABLE_COLOR_INVERTED_2D_RECOGNITION:
				enableColorInverted2dRecognition((Boolean) msg.obj);
				break;

			case ENABLE_FORCE_2D_RECOGNITION:
				setForce2dRecognition((Boolean) msg.obj);
				break;

			case ENABLE_CHECK_DEFAULT_LOCATION:
				setCheckDefaultLocation((Boolean) msg.obj);
				break;

			case ENABLE_HIGH_DENSITY_MODE:
				setHighResolutionMode((Boolean) msg.obj);
				break;

			case ENABLE_FEDEX_MODE:
				setFedexMode((Boolean) msg.obj);
				break;

			case ENABLE_AUTO_FOCUS:
				mCamera.setAutoFocusEnabled((Boolean) msg.obj);
				break;

			case ENABLE_RECORD_ALL_SCANS:
				setRecordAllScans((Boolean) msg.obj);
				break;

			case ENABLE_SYMBOLOGY:
				enableSymbology((SymbologyEnableCommand) msg.obj);
				break;

			case SET_CAMERA_FACING_DIRECTION:
				setCameraFacing((Integer) msg.obj);
				break;

			case SET_WORKING_RANGE:
				setWorkingRange((ScanditSDK.WorkingRange) msg.obj);
				break;

			case SET_SCANNING_HOT_SPOT:
				setHotSpot((PointF) msg.obj);
				break;

			case SET_RESTRICT_ACTIVE_SCANNING_AREA:
				setRestrictActiveScanningArea((Boolean) msg.obj);
				break;

			case SET_SCANNING_HOT_SPOT_HEIGHT:
				setScanningHotSpotHeight((Float) msg.obj);
				break;

			case SET_MAX_NUMBER_OF_CODES_PER_FRAME:
				setMaxNumberOfCodesPerFrame((Integer) msg.obj);
				break;

			case AUTO_FOCUS_AT_POINT:
				focusAtPoint((PointF) msg.obj);
				break;

			case SWITCH_TORCH:
				doSwitchTorchOn();
				break;

			case SET_ZOOM_RELATIVE:
				setRelativeZoom((Float) msg.obj);
				break;

			case SET_ZOOM_ABSOLUTE:
				setAbsoluteZoom((Integer) msg.obj);
				break;

			case SET_CAPTURE_LISTENER:
				setCaptureListener((ScanditSDKCaptureListener) msg.obj);
				break;

			case READD_PENDING_CALLBACK_BUFFERS:
				mCamera.resetCallbackBuffers();
				break;

			case RESET_ENGINE:
				resetEngine();
				break;

			case SET_MSI_PLESSEY_CHECKSUM_TYPE:
				setMsiPlesseyChecksumType(msg.arg1);
				break;

			case ADD_ON_SCAN_LISTENER:
				addOnScanListener((ScanditSDKOnScanListener) msg.obj);
				break;

			case REMOVE_ON_SCAN_LISTENER:
				removeOnScanListener((ScanditSDKOnScanListener) msg.obj);
				break;

			case ENABLE_MICRO_DATA_MATRIX:
				setMicroDataMatrixEnabled((Boolean) msg.obj);
				break;

			case SET_PROCESS_FRAME_CALLBACK:
				setProcessFrameCallback((ProcessFrameCallback) msg.obj);
			}
		}
	}

	/**
	 * Runs on the camera's callback thread. While frames are off, the buffer goes straight back;
	 * otherwise it is queued for processFrame, which must return it.
	 */
	private final class CameraPreviewCallback implements Camera.PreviewCallback {

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (!mProcessFrames) {
				mCamera.reuseCallbackBuffer(data);
				return;
			}

			mHandler.sendMessage(
					mHandler.obtainMessage(
							EngineHandler.PROCESS_FRAME, data));
		}
	}

	/**
	 * Called once the camera is open with its preview size, so the session, rotation, reader
	 * camera info and the first focus event all match the active camera.
	 */
	private final class CameraEventListener implements SbCameraListener {
		@Override
		public void didInitializeCamera(SbCamera.CameraFacing cameraFacing,
				int previewWidth, int previewHeight) {
			mScanSession.setPreviewSize(previewWidth, previewHeight);

			setPreviewRotation(SbSystemUtils.getDisplayRotation(mContext));

			// The reader is told 1 for the front camera and 2 for any other facing.
			int barcodeGlobalCameraFacing = 0;
			if (cameraFacing == SbCamera.CameraFacing.FRONT) {
				barcodeGlobalCameraFacing = 1;
			} else {
				barcodeGlobalCameraFacing = 2;
			}

			mBarcodeReader.setCameraUsed(barcodeGlobalCameraFacing);
			mBarcodeReader.setCameraCapabilities(mCamera.getSupportedFocusBitMask());

			// Sends the reader's focus request to the camera straight away, without waiting for
			// the first processed frame.
			SbFocusEvent focusEvent = generateFocusEventFromEngine();
			mCamera.handleAutoFocusEvent(focusEvent);
		}

		/**
		 * Nothing needs to happen on close.
		 */
		@Override
		public void didCloseCamera() {
		}
	}

	/**
	 * Bound to the main looper, so the error dialog is built and shown on the UI thread.
	 */
	private final class UIHandler extends Handler {
		static final int CAMERA_OPEN_FAILED = 0;

		public UIHandler(Looper mainLooper) {
			super(mainLooper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CAMERA_OPEN_FAILED:
				// Without a context from setup, no dialog can be built, so the failure is not
				// shown.
				if (mContext == null) {
					return;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle("Camera Error");
				builder.setMessage("The device failed to give access to the camera.");
				builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
				break;
			}
		}
	}

	/**
	 * Passes a location to the reader only while gathering is enabled and one is known; a null
	 * location leaves the reader's previous one in place.
	 */
	private void setScanLocation(Location l) {
		if (mLocationGathering == LocationGathering.IF_AVAILABLE && l != null) {
			mBarcodeReader.setScanLocation(l);
		}
	}
}
