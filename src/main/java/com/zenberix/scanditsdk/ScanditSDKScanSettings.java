/*
 * Mutable set of scan options with defaults, read and written only through getters and setters.
 * Nothing here validates or clamps a value, so ranges are left to whatever reads them. The
 * symbology set starts empty, so an app must enable each symbology it wants before handing the
 * settings on.
 */
package com.zenberix.scanditsdk;

import android.graphics.PointF;

import com.zenberix.scanditsdk.interfaces.ScanditSDK;

import java.util.EnumSet;
import java.util.Set;

/**
 * The scan settings an app hands to EngineThread.initialize.
 */
public class ScanditSDKScanSettings {
	/**
	 * 0 and 1 match Camera.CameraInfo.CAMERA_FACING_BACK and CAMERA_FACING_FRONT, the numbering
	 * SbDeviceProfile.hasCamera takes.
	 */
	private int mCameraFacingPreference = 0;
	private Set<ScanditSDK.Symbology> mEnabledSymbologies = EnumSet.noneOf(ScanditSDK.Symbology.class);
	private ScanditSDK.WorkingRange mWorkingRange = ScanditSDK.WorkingRange.STANDARD_RANGE;
	private PointF mScanningHotSpot = new PointF(0.5f, 0.5f);
	private float mScanningHotSpotHeight = 0.25f;
	private float mRelativeZoom = 0f;
	private boolean mColorInverted2dRecognitionEnabled = false;
	private int mMsiPlesseyChecksumType = 1;
	private boolean mMicroDataMatrixEnabled = false;
	private boolean m2dRecognitionForced = false;
	/**
	 * When used as a ScanSession caching duration, in milliseconds, 1000 keeps a reported code
	 * listed for one second.
	 */
	private int mCodeCachingDuration = 1000;
	/**
	 * When used as a ScanSession duplicate filter, 0 reports a code as new on every frame it
	 * appears in.
	 */
	private int mCodeDuplicateFilter = 0;
	private boolean mHighDensityModeEnabled = false;
	private boolean mRestrictedAreaScanningEnabled = false;

	/** 0 for the back camera, 1 for the front one. */
	public int getCameraFacingPreference() {
		return mCameraFacingPreference;
	}

	public void setCameraFacingPreference(int cameraFacingPreference) {
		mCameraFacingPreference = cameraFacingPreference;
	}

	/**
	 * Returns the live set, so changes made by the caller change these settings.
	 */
	public Set<ScanditSDK.Symbology> getEnabledSymbologies() {
		return mEnabledSymbologies;
	}

	/**
	 * Enabling twice, or disabling a symbology that is absent, leaves the set as it was.
	 */
	public void setSymbologyEnabled(ScanditSDK.Symbology symbology, boolean enabled) {
		if (enabled) {
			mEnabledSymbologies.add(symbology);
		} else {
			mEnabledSymbologies.remove(symbology);
		}
	}

	public ScanditSDK.WorkingRange getWorkingRange() {
		return mWorkingRange;
	}

	public void setWorkingRange(ScanditSDK.WorkingRange workingRange) {
		mWorkingRange = workingRange;
	}

	/**
	 * Returns the stored point itself, while the setter always stores a new one.
	 */
	public PointF getScanningHotSpot() {
		return mScanningHotSpot;
	}

	public void setScanningHotSpot(float x, float y) {
		mScanningHotSpot = new PointF(x, y);
	}

	public float getScanningHotSpotHeight() {
		return mScanningHotSpotHeight;
	}

	public void setScanningHotSpotHeight(float scanningHotSpotHeight) {
		mScanningHotSpotHeight = scanningHotSpotHeight;
	}

	public float getRelativeZoom() {
		return mRelativeZoom;
	}

	public void setRelativeZoom(float relativeZoom) {
		mRelativeZoom = relativeZoom;
	}

	public boolean isColorInverted2dRecognitionEnabled() {
		return mColorInverted2dRecognitionEnabled;
	}

	public void setColorInverted2dRecognitionEnabled(boolean enabled) {
		mColorInverted2dRecognitionEnabled = enabled;
	}

	public int getMsiPlesseyChecksumType() {
		return mMsiPlesseyChecksumType;
	}

	public void setMsiPlesseyChecksumType(int msiPlesseyChecksumType) {
		mMsiPlesseyChecksumType = msiPlesseyChecksumType;
	}

	public boolean isMicroDataMatrixEnabled() {
		return mMicroDataMatrixEnabled;
	}

	public void setMicroDataMatrixEnabled(boolean enabled) {
		mMicroDataMatrixEnabled = enabled;
	}

	public boolean is2dRecognitionForced() {
		return m2dRecognitionForced;
	}

	public void set2dRecognitionForced(boolean forced) {
		m2dRecognitionForced = forced;
	}

	public int getCodeCachingDuration() {
		return mCodeCachingDuration;
	}

	public void setCodeCachingDuration(int codeCachingDuration) {
		mCodeCachingDuration = codeCachingDuration;
	}

	public int getCodeDuplicateFilter() {
		return mCodeDuplicateFilter;
	}

	public void setCodeDuplicateFilter(int codeDuplicateFilter) {
		mCodeDuplicateFilter = codeDuplicateFilter;
	}

	public boolean isHighDensityModeEnabled() {
		return mHighDensityModeEnabled;
	}

	public void setHighDensityModeEnabled(boolean enabled) {
		mHighDensityModeEnabled = enabled;
	}

	public boolean isRestrictedAreaScanningEnabled() {
		return mRestrictedAreaScanningEnabled;
	}

	public void setRestrictedAreaScanningEnabled(boolean enabled) {
		mRestrictedAreaScanningEnabled = enabled;
	}
}
