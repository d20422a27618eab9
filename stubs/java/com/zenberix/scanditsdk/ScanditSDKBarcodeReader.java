/*
 * Stand-in for the class in front of the native recognition library, which can't be had. It hands
 * the frames to ZXing and keeps whatever else the engine is told in fields, as given. It checks no
 * licence: the licence information is only kept.
 */
package com.zenberix.scanditsdk;

import android.location.Location;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.zenberix.scanditsdk.interfaces.ScanditSDK;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Decodes camera frames with ZXing: processImage narrows the enabled formats (dropping the 2D ones
 * unless 2D recognition is enabled or forced), crops to the restricted area when the detection
 * strategy is non-zero, and reads the frame and, if inverse detection is on, its inverse. It then
 * queues up to the per-frame maximum of the found codes as UTF-8 JSON. Queued results build up
 * across frames until fetchResults drains them or resetEngine clears them. The focus getters
 * derive their answers from the tapped point, the hot spot, the camera capability bits and the
 * working range, while most other settings are only stored.
 */
public class ScanditSDKBarcodeReader {
	private static final BarcodeFormat[] FORMATS = {
		BarcodeFormat.EAN_13, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.CODE_39,
		BarcodeFormat.PDF_417, BarcodeFormat.DATA_MATRIX, BarcodeFormat.QR_CODE, BarcodeFormat.ITF,
		BarcodeFormat.CODE_128, BarcodeFormat.CODE_93, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED,
		BarcodeFormat.CODABAR, BarcodeFormat.EAN_8, BarcodeFormat.AZTEC
	};
	private static final ScanditSDK.Symbology[] SYMBOLOGIES = {
		ScanditSDK.Symbology.EAN13, ScanditSDK.Symbology.UPC12, ScanditSDK.Symbology.UPCE,
		ScanditSDK.Symbology.CODE39, ScanditSDK.Symbology.PDF417, ScanditSDK.Symbology.DATAMATRIX,
		ScanditSDK.Symbology.QR, ScanditSDK.Symbology.ITF, ScanditSDK.Symbology.CODE128,
		ScanditSDK.Symbology.CODE93, ScanditSDK.Symbology.GS1_DATABAR,
		ScanditSDK.Symbology.GS1_DATABAR_EXPANDED, ScanditSDK.Symbology.CODABAR,
		ScanditSDK.Symbology.EAN8, ScanditSDK.Symbology.AZTEC
	};
	private static final Set<BarcodeFormat> FORMATS_2D = EnumSet.of(
			BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX, BarcodeFormat.PDF_417, BarcodeFormat.AZTEC);

	private Set<BarcodeFormat> mEnabledFormats = EnumSet.noneOf(BarcodeFormat.class);
	private boolean mMsiPlesseyEnabled = false;
	private boolean mEnable2dRecognition = true;
	private boolean mForce2dRecognition = false;
	private boolean mInverseDetectionActive = false;
	private int mMaxNumberOfCodesPerFrame = 1;
	private List<byte[]> mResults = new ArrayList<byte[]>();

	private float mHotSpotX = 0.5f;
	private float mHotSpotY = 0.5f;
	private float[] mRestrictedArea = {0f, 0f, 1f, 1f};
	private int mDetectionStrategy = 0;
	private float[] mTappedPoint = null;
	private int mCameraCapabilities = 0;
	private int mWorkingRange = 0;

	private String mWorkingDirectory;
	private String mLegacyDeviceId;
	private String mDeviceId;
	private String mDeviceModel;
	private String mPlatform;
	private String mPlatformVersion;
	private String mUsedFramework;
	private String mAppKey;
	private String mAppIdentifier;
	private Location mScanLocation;
	private int mCameraUsed;
	private int mOrientation;
	private int mDefaultDetectorAngle;
	private boolean mSharpRecognition;
	private boolean mBlurryRecognition;
	private boolean mCheckDefaultLocation;
	private boolean mRecordAllScans;
	private int mMsiPlesseyChecksumType;
	private boolean mHighDensityMode;
	private boolean mFedexMode;
	private boolean mImprovedMicroDataMatrix;

	public void initialize(String workingDirectory) {
		mWorkingDirectory = workingDirectory;
	}

	/**
	 * Reads the luminance of a NV21 frame, queueing each code found as the engine's JSON.
	 */
	public void processImage(byte[] data, int length, int width, int height) {
		Set<BarcodeFormat> formats = EnumSet.copyOf(mEnabledFormats);
		if (!mEnable2dRecognition && !mForce2dRecognition) {
			formats.removeAll(FORMATS_2D);
		}
		if (formats.isEmpty()) {
			return;
		}

		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

		int left = 0;
		int top = 0;
		int areaWidth = width;
		int areaHeight = height;
		if (mDetectionStrategy != 0) {
			left = Math.min(width - 1, Math.max(0, Math.round(mRestrictedArea[0] * width)));
			top = Math.min(height - 1, Math.max(0, Math.round(mRestrictedArea[1] * height)));
			areaWidth = Math.max(1, Math.min(width - left, Math.round(mRestrictedArea[2] * width)));
			areaHeight = Math.max(1, Math.min(height - top, Math.round(mRestrictedArea[3] * height)));
		}
		LuminanceSource source = new PlanarYUVLuminanceSource(
				data, width, height, left, top, areaWidth, areaHeight, false);

		List<Result> found = new ArrayList<Result>();
		decode(source, hints, found);
		if (mInverseDetectionActive) {
			decode(source.invert(), hints, found);
		}

		for (int i = 0; i < found.size() && i < mMaxNumberOfCodesPerFrame; i++) {
			Result result = found.get(i);
			int index = Arrays.asList(FORMATS).indexOf(result.getBarcodeFormat());
			JSONObject json = new JSONObject(Map.of(
					"symbology", SYMBOLOGIES[index].name(), "data", result.getText()));
			mResults.add(json.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private void decode(LuminanceSource source, Map<DecodeHintType, Object> hints, List<Result> found) {
		try {
			for (Result result : new GenericMultipleBarcodeReader(new MultiFormatReader())
					.decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints)) {
				found.add(result);
			}
		} catch (NotFoundException e) {
			// Nothing in this picture.
		}
	}

	public byte[][] fetchResults() {
		byte[][] results = mResults.toArray(new byte[0][]);
		mResults.clear();
		return results;
	}

	public void resetEngine() {
		mResults.clear();
		mTappedPoint = null;
	}

	public void setMaxNumberOfCodesPerFrame(int maxNumberOfCodesPerFrame) {
		mMaxNumberOfCodesPerFrame = maxNumberOfCodesPerFrame;
	}

	private void enableFormat(BarcodeFormat format, boolean enabled) {
		if (enabled) {
			mEnabledFormats.add(format);
		} else {
			mEnabledFormats.remove(format);
		}
	}

	public void enableEan13Upc12(boolean enabled) {
		enableFormat(BarcodeFormat.EAN_13, enabled);
		enableFormat(BarcodeFormat.UPC_A, enabled);
	}

	public void enableUpce(boolean enabled) {
		enableFormat(BarcodeFormat.UPC_E, enabled);
	}

	public void enableCode39(boolean enabled) {
		enableFormat(BarcodeFormat.CODE_39, enabled);
	}

	public void enablePdf417(boolean enabled) {
		enableFormat(BarcodeFormat.PDF_417, enabled);
	}

	public void enableDataMatrix(boolean enabled) {
		enableFormat(BarcodeFormat.DATA_MATRIX, enabled);
	}

	public void enableQR(boolean enabled) {
		enableFormat(BarcodeFormat.QR_CODE, enabled);
	}

	public void enableItf(boolean enabled) {
		enableFormat(BarcodeFormat.ITF, enabled);
	}

	public void enableEan128(boolean enabled) {
		enableFormat(BarcodeFormat.CODE_128, enabled);
	}

	public void enableCode93(boolean enabled) {
		enableFormat(BarcodeFormat.CODE_93, enabled);
	}

	/** ZXing reads no MSI Plessey: the switch is kept and finds nothing. */
	public void enableMsiPlessey(boolean enabled) {
		mMsiPlesseyEnabled = enabled;
	}

	public void enableGS1DataBar(boolean enabled) {
		enableFormat(BarcodeFormat.RSS_14, enabled);
	}

	public void enableGS1DataBarExpanded(boolean enabled) {
		enableFormat(BarcodeFormat.RSS_EXPANDED, enabled);
	}

	public void enableCodabar(boolean enabled) {
		enableFormat(BarcodeFormat.CODABAR, enabled);
	}

	public void enableEan8(boolean enabled) {
		enableFormat(BarcodeFormat.EAN_8, enabled);
	}

	public void enableAztec(boolean enabled) {
		enableFormat(BarcodeFormat.AZTEC, enabled);
	}

	public void setEnable2dRecognition(boolean enabled) {
		mEnable2dRecognition = enabled;
	}

	public void force2dRecognition(boolean forced) {
		mForce2dRecognition = forced;
	}

	public void setInverseDetectionActive(boolean active) {
		mInverseDetectionActive = active;
	}

	public void setHotSpot(float x, float y) {
		mHotSpotX = x;
		mHotSpotY = y;
	}

	public float getHotSpotY() {
		return mHotSpotY;
	}

	public void setRelativeRestrictedArea(float x, float y, float width, float height) {
		mRestrictedArea = new float[] {x, y, width, height};
	}

	public float getRelativeRestrictedAreaHeight() {
		return mRestrictedArea[3];
	}

	public void setDetectionStrategy(int detectionStrategy) {
		mDetectionStrategy = detectionStrategy;
	}

	public int getDetectionStrategy() {
		return mDetectionStrategy;
	}

	public void focusAtPoint(float x, float y) {
		mTappedPoint = new float[] {x, y};
	}

	/**
	 * A 200x200 square in focus-area coordinates (-1000..1000) around the tapped point, else
	 * around the hot spot: {x, y, width, height}.
	 */
	public int[] getFocusRect() {
		float[] point = mTappedPoint != null ? mTappedPoint : new float[] {mHotSpotX, mHotSpotY};
		int x = Math.round(-1000 + 2000 * point[0]) - 100;
		int y = Math.round(-1000 + 2000 * point[1]) - 100;
		return new int[] {
			Math.max(-1000, Math.min(800, x)), Math.max(-1000, Math.min(800, y)), 200, 200
		};
	}

	/** 0 none, 1 on area, 2 continuous. */
	public int getFocusTrigger() {
		if (mTappedPoint != null) {
			return 1;
		}
		return (mCameraCapabilities & 4) != 0 ? 2 : 0;
	}

	/** 0 near, 1 far, 2 none. */
	public int getFocusRangeRestriction() {
		if (mWorkingRange == 1) {
			return 1;
		}
		return mWorkingRange == 2 ? 0 : 2;
	}

	public void setCameraCapabilities(int cameraCapabilities) {
		mCameraCapabilities = cameraCapabilities;
	}

	public void setWorkingRange(int workingRange) {
		mWorkingRange = workingRange;
	}

	public void setLegacyDeviceId(String legacyDeviceId) {
		mLegacyDeviceId = legacyDeviceId;
	}

	public void setDeviceId(String deviceId) {
		mDeviceId = deviceId;
	}

	public void setDeviceModel(String deviceModel) {
		mDeviceModel = deviceModel;
	}

	public void setPlatform(String platform) {
		mPlatform = platform;
	}

	public void setPlatformVersion(String platformVersion) {
		mPlatformVersion = platformVersion;
	}

	public void setUsedFramework(String usedFramework) {
		mUsedFramework = usedFramework;
	}

	public void setupLicenseInformation(String appKey, String appIdentifier) {
		mAppKey = appKey;
		mAppIdentifier = appIdentifier;
	}

	public void setScanLocation(Location scanLocation) {
		mScanLocation = scanLocation;
	}

	public void setCameraUsed(int cameraUsed) {
		mCameraUsed = cameraUsed;
	}

	public void setOrientation(int orientation) {
		mOrientation = orientation;
	}

	public void setDefaultDetectorAngle(int defaultDetectorAngle) {
		mDefaultDetectorAngle = defaultDetectorAngle;
	}

	public void setEnableSharpRecognition(boolean enabled) {
		mSharpRecognition = enabled;
	}

	public void setEnableBlurryRecognition(boolean enabled) {
		mBlurryRecognition = enabled;
	}

	public void setEnableCheckDefaultLocation(boolean enabled) {
		mCheckDefaultLocation = enabled;
	}

	public void setRecordAllScans(boolean enabled) {
		mRecordAllScans = enabled;
	}

	public void setMsiPlesseyChecksumType(int msiPlesseyChecksumType) {
		mMsiPlesseyChecksumType = msiPlesseyChecksumType;
	}

	public void setHighDensityModeEnabled(boolean enabled) {
		mHighDensityMode = enabled;
	}

	public void setFedexModeEnabled(boolean enabled) {
		mFedexMode = enabled;
	}

	public void setImprovedMicroDataMatrixRecognitionActive(boolean active) {
		mImprovedMicroDataMatrix = active;
	}
}
