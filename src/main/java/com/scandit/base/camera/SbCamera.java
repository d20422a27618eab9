/*
 * Drives the phone's camera for the scanning engine through android.hardware.Camera. Choices such
 * as facing, surface, display rotation, zoom, torch and resolution are kept in fields, so they can
 * be set while the camera is closed. The next start applies them: it closes any open camera, opens
 * the chosen one, picks a preview size, writes the parameters, attaches the surface, queues
 * callback buffers, starts the preview and then tells the listeners. Frames reach the callback
 * given to initialize in buffers of one fixed size, which the receiver hands back through
 * reuseCallbackBuffer. Focus events become focus-mode, focus-area and auto-focus calls on the open
 * camera.
 */
package com.scandit.base.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The phone's camera as the engine drives it. Every method runs on the engine thread.
 */
public class SbCamera {
	/**
	 * Buffers queued at each start or reset. While the receiver holds all of them, the camera has
	 * nowhere to write a frame and drops it until one comes back through reuseCallbackBuffer.
	 */
	private static final int CALLBACK_BUFFER_COUNT = 3;

	public enum CameraFacing {
		FRONT,
		BACK
	}

	/**
	 * The SWITCHING states are requests: start treats SWITCHING_ON like ON and anything else like
	 * OFF, then settles on ON or OFF.
	 */
	public enum TorchState {
		OFF,
		ON,
		SWITCHING_ON,
		SWITCHING_OFF
	}

	private Camera mCamera = null;
	private Camera.CameraInfo mCameraInfo = null;
	private SbDeviceProfile mDeviceProfile = null;
	private Camera.PreviewCallback mPreviewCallback = null;
	private List<SbCameraListener> mListeners = new ArrayList<SbCameraListener>();

	private CameraFacing mCameraFacing = CameraFacing.BACK;
	private TorchState mTorchState = TorchState.OFF;
	private boolean mHasTorch = false;
	private List<String> mSupportedFocusModes = null;
	private SurfaceHolder mPreviewSurface = null;
	private int mDisplayRotation = 0;
	private boolean mHighResolutionMode = false;
	private boolean mAutoFocusEnabled = true;
	/**
	 * True from a finished start until stop or close; restart does nothing while it is false.
	 */
	private boolean mRunning = false;
	private int mPreviewWidth = 0;
	private int mPreviewHeight = 0;

	// The zoom last asked for: a fraction of the maximum, or a ratio in percent when not -1.
	private float mRelativeZoom = 0f;
	private int mAbsoluteZoom = -1;

	/**
	 * The last ON_AREA area and mode, kept so that identical repeats are skipped. Start clears
	 * them, so the first event on a new camera always applies.
	 */
	private Rect mLastFocusArea = null;
	private String mLastFocusMode = null;
	// The open camera's focus mode, as read at start and set since.
	private String mFocusMode = null;

	/**
	 * Must come before start, because start installs this callback; without it, mPreviewCallback
	 * is null and no frames are delivered.
	 */
	public void initialize(SbDeviceProfile deviceProfile, Camera.PreviewCallback previewCallback) {
		mDeviceProfile = deviceProfile;
		mPreviewCallback = previewCallback;
	}

	public void addListener(SbCameraListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public CameraFacing getCameraFacing() {
		return mCameraFacing;
	}

	public void setCameraFacing(CameraFacing cameraFacing) {
		mCameraFacing = cameraFacing;
	}

	public boolean isRunning() {
		return mRunning;
	}

	public int getPreviewWidth() {
		return mPreviewWidth;
	}

	public int getPreviewHeight() {
		return mPreviewHeight;
	}

	/**
	 * Opens the camera facing the chosen way, closing one that is open, and starts its preview.
	 * Throws when the phone has no such camera or it won't open.
	 */
	public void start(Context context) {
		// Closing first releases a camera from an earlier start before another is opened, so
		// listeners see didCloseCamera and then didInitializeCamera.
		close();

		int facing = mCameraFacing == CameraFacing.FRONT
				? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo info = new Camera.CameraInfo();
		int cameraId = findCamera(facing, info);
		if (cameraId < 0) {
			throw new RuntimeException("The phone has no camera facing " + mCameraFacing);
		}

		mCamera = Camera.open(cameraId);
		mCameraInfo = info;
		mLastFocusArea = null;
		mLastFocusMode = null;

		Camera.Parameters parameters = mCamera.getParameters();
		Camera.Size size = choosePreviewSize(parameters.getSupportedPreviewSizes());
		mPreviewWidth = size.width;
		mPreviewHeight = size.height;
		parameters.setPreviewSize(mPreviewWidth, mPreviewHeight);
		parameters.setPreviewFormat(ImageFormat.NV21);

		mSupportedFocusModes = parameters.getSupportedFocusModes();
		mFocusMode = parameters.getFocusMode();
		List<String> flashModes = parameters.getSupportedFlashModes();
		mHasTorch = flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
		// A torch requested on a camera without one ends as OFF, so getTorchState reports the
		// camera's real state.
		if (mHasTorch && (mTorchState == TorchState.ON || mTorchState == TorchState.SWITCHING_ON)) {
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			mTorchState = TorchState.ON;
		} else {
			if (flashModes != null) {
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			}
			mTorchState = TorchState.OFF;
		}

		applyZoom(parameters);
		mCamera.setParameters(parameters);
		setPreviewSurface(mPreviewSurface);
		setDisplayOrientation(mDisplayRotation);
		// This comes after the size is chosen, so the buffers match the new preview size, and
		// before startPreview, so the first frames find buffers.
		addFreshCallbackBuffers();
		mCamera.startPreview();
		mRunning = true;

		for (SbCameraListener listener : mListeners) {
			listener.didInitializeCamera(mCameraFacing, mPreviewWidth, mPreviewHeight);
		}
	}

	/**
	 * The id of the first camera facing that way (0 back, 1 front, as in Camera.CameraInfo), with
	 * its info put into info, or -1 when there is none.
	 */
	static int findCamera(int facing, Camera.CameraInfo info) {
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The largest size in high-resolution mode, else the one whose area is nearest 640x480.
	 */
	private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
		// Assumes a non-empty list; ties keep the earlier size. Example without high resolution,
		// target area 307200: among 1280x720 (off by 614400), 800x600 (off by 172800) and 320x240
		// (off by 230400), 800x600 is chosen.
		Camera.Size best = sizes.get(0);
		for (Camera.Size size : sizes) {
			int area = size.width * size.height;
			int bestArea = best.width * best.height;
			if (mHighResolutionMode ? area > bestArea
					: Math.abs(area - 640 * 480) < Math.abs(bestArea - 640 * 480)) {
				best = size;
			}
		}
		return best;
	}

	/**
	 * Stops the preview and leaves the camera open.
	 */
	public void stop() {
		// Clearing mRunning first means a later restart does nothing until start is called again.
		mRunning = false;
		if (mCamera != null) {
			mCamera.stopPreview();
		}
	}

	public void close() {
		if (mCamera == null) {
			return;
		}

		stop();
		mCamera.release();
		mCamera = null;
		for (SbCameraListener listener : mListeners) {
			listener.didCloseCamera();
		}
	}

	/**
	 * Starts again when running, so that a new facing, torch state or resolution takes effect.
	 */
	public void restart(Context context) {
		// Start closes and reopens, so listeners see didCloseCamera and then didInitializeCamera
		// with the new size.
		if (mRunning) {
			start(context);
		}
	}

	private int getCallbackBufferSize() {
		// Multiplying before dividing keeps the result exact: 640x480 gives 307200 * 12 / 8 =
		// 460800 bytes, the NV21 size.
		return mPreviewWidth * mPreviewHeight * 12 / 8;
	}

	/**
	 * A buffer of another size was made for an earlier resolution and is dropped.
	 */
	public void reuseCallbackBuffer(byte[] buffer) {
		// Null buffers are dropped too, as is any buffer handed back while no camera is open.
		if (mCamera != null && buffer != null && buffer.length == getCallbackBufferSize()) {
			mCamera.addCallbackBuffer(buffer);
		}
	}

	public void resetCallbackBuffers() {
		if (mCamera == null) {
			return;
		}

		// Removing the callback drops the camera's queued buffers.
		mCamera.setPreviewCallbackWithBuffer(null);
		addFreshCallbackBuffers();
	}

	private void addFreshCallbackBuffers() {
		mCamera.setPreviewCallbackWithBuffer(mPreviewCallback);
		for (int i = 0; i < CALLBACK_BUFFER_COUNT; i++) {
			mCamera.addCallbackBuffer(new byte[getCallbackBufferSize()]);
		}
	}

	public void setPreviewSurface(SurfaceHolder previewSurface) {
		mPreviewSurface = previewSurface;
		if (mCamera == null) {
			return;
		}

		try {
			mCamera.setPreviewDisplay(mPreviewSurface);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * As in Camera.setDisplayOrientation's documentation, mirrored for the front camera.
	 */
	public void setDisplayOrientation(int displayRotation) {
		// The rotation is stored first so that start reapplies it. Example with camera orientation
		// 90 and display rotation 180: a back camera gives (90 - 180 + 360) % 360 = 270, and a
		// front camera gives (360 - 270 % 360) % 360 = 90.
		mDisplayRotation = displayRotation;
		if (mCamera == null) {
			return;
		}

		int orientation;
		if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			orientation = (360 - (mCameraInfo.orientation + displayRotation) % 360) % 360;
		} else {
			orientation = (mCameraInfo.orientation - displayRotation + 360) % 360;
		}
		mCamera.setDisplayOrientation(orientation);
	}

	public TorchState getTorchState() {
		return mTorchState;
	}

	public void setTorchState(TorchState torchState) {
		// Only recorded; the flash mode changes only when start runs again.
		mTorchState = torchState;
	}

	public boolean hasTorch() {
		return mHasTorch;
	}

	public void setRelativeZoom(float relativeZoom) {
		mRelativeZoom = relativeZoom;
		mAbsoluteZoom = -1;
		applyZoomNow();
	}

	public void setAbsoluteZoom(int absoluteZoom) {
		mAbsoluteZoom = absoluteZoom;
		// Passing -1 returns to the last relative zoom.
		applyZoomNow();
	}

	private void applyZoomNow() {
		if (mCamera != null) {
			Camera.Parameters parameters = mCamera.getParameters();
			applyZoom(parameters);
			mCamera.setParameters(parameters);
		}
	}

	private void applyZoom(Camera.Parameters parameters) {
		if (!parameters.isZoomSupported()) {
			return;
		}

		int maxZoom = parameters.getMaxZoom();
		int zoom = 0;
		if (mAbsoluteZoom == -1) {
			// A fraction of the maximum, rounded and clamped: with max 4, a fraction of 0.5 gives
			// 2, 1.5 gives 4 and any negative fraction gives 0.
			zoom = Math.max(0, Math.min(maxZoom, Math.round(mRelativeZoom * maxZoom)));
		} else {
			// Picks the last index whose ratio does not exceed the request: with ratios
			// 100,150,200,300,400, a request of 350 gives 3, and a request below the first ratio
			// leaves 0.
			List<Integer> ratios = parameters.getZoomRatios();
			for (int i = 0; i <= maxZoom && i < ratios.size(); i++) {
				if (ratios.get(i) <= mAbsoluteZoom) {
					zoom = i;
				}
			}
		}
		parameters.setZoom(zoom);
	}

	public void setHighResolutionMode(boolean enabled, Context context) {
		mHighResolutionMode = enabled;
		restart(context);
	}

	public void setAutoFocusEnabled(boolean enabled) {
		mAutoFocusEnabled = enabled;
	}

	private boolean supportsFocusMode(String mode) {
		return mCamera != null && mSupportedFocusModes != null && mSupportedFocusModes.contains(mode);
	}

	public boolean hasMacroMode() {
		return supportsFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
	}

	/**
	 * Bit 1 auto, bit 2 macro, bit 4 continuous-picture.
	 */
	public int getSupportedFocusBitMask() {
		// Example: a camera with auto and continuous-picture focus but no macro gives 1 | 4 = 5.
		int mask = 0;
		if (supportsFocusMode(Camera.Parameters.FOCUS_MODE_AUTO)) {
			mask |= 1;
		}
		if (hasMacroMode()) {
			mask |= 2;
		}
		if (supportsFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			mask |= 4;
		}
		return mask;
	}

	/**
	 * The engine sends an event every frame: an unchanged one changes nothing and reads no
	 * parameters.
	 */
	public void handleAutoFocusEvent(SbFocusEvent event) {
		if (!mAutoFocusEnabled || mCamera == null || event.trigger == SbFocusEvent.Trigger.NONE) {
			return;
		}

		// Only ON_AREA repeats are skipped. Rect.equals compares coordinates, so a new but equal
		// rectangle counts as unchanged.
		if (event.trigger == SbFocusEvent.Trigger.ON_AREA && event.area.equals(mLastFocusArea)
				&& event.mode.equals(mLastFocusMode)) {
			return;
		}

		// CONTINUOUS only switches the focus mode, when it is supported and different; it neither
		// records an area nor triggers a focus run.
		if (event.trigger == SbFocusEvent.Trigger.CONTINUOUS) {
			if (supportsFocusMode(event.mode) && !event.mode.equals(mFocusMode)) {
				Camera.Parameters parameters = mCamera.getParameters();
				parameters.setFocusMode(event.mode);
				mCamera.setParameters(parameters);
				mFocusMode = event.mode;
			}
			return;
		}

		// Recorded before the parameters are read, so a repeat of this event is skipped even when
		// the mode turns out to be unsupported.
		mLastFocusArea = event.area;
		mLastFocusMode = event.mode;

		Camera.Parameters parameters = mCamera.getParameters();
		if (supportsFocusMode(event.mode)) {
			parameters.setFocusMode(event.mode);
			mFocusMode = event.mode;
		}
		// Areas are set only when the camera supports any; 1000 is the largest weight a
		// Camera.Area takes.
		if (parameters.getMaxNumFocusAreas() > 0) {
			parameters.setFocusAreas(Collections.singletonList(new Camera.Area(event.area, 1000)));
		}
		mCamera.setParameters(parameters);
		mCamera.autoFocus(null);
	}
}
