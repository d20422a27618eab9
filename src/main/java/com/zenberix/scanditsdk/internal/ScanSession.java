/*
 * Decides which codes count as newly decoded. Update is given each frame's codes, keeps the first
 * of any duplicates, and reports a code as new only when its last report is at least the duplicate
 * filter old, stamping it with the frame time. Reported codes are pruned once older than both
 * durations. The stop and pause flags stay set until resetUserRequests or reset.
 */
package com.zenberix.scanditsdk.internal;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The codes of the current scanning, handed to on-scan listeners and the process-frame callback.
 */
public class ScanSession {
	private int mCodeCachingDuration;
	private int mCodeDuplicateFilter = 0;
	private int mPreviewWidth = 0;
	private int mPreviewHeight = 0;

	private List<Code> mNewlyDecodedCodes = new ArrayList<Code>();
	// Each code with the time it was last reported as newly decoded.
	private Map<Code, Long> mReportedCodes = new HashMap<Code, Long>();

	private boolean mUserRequestedStop = false;
	private boolean mUserRequestedPause = false;

	public ScanSession(int codeCachingDuration) {
		mCodeCachingDuration = codeCachingDuration;
	}

	public void setPreviewSize(int width, int height) {
		mPreviewWidth = width;
		mPreviewHeight = height;
	}

	public int getPreviewWidth() {
		return mPreviewWidth;
	}

	public int getPreviewHeight() {
		return mPreviewHeight;
	}

	public void setCodeCachingDuration(int ms) {
		mCodeCachingDuration = ms;
	}

	public void setCodeDuplicateFilter(int ms) {
		mCodeDuplicateFilter = ms;
	}

	/**
	 * A frame's codes. A code reported as new less than the duplicate filter ago is not new again.
	 */
	public void update(List<Code> codes) {
		// Example with a 500 ms filter: a code reported at 0 is skipped at 300 and not restamped,
		// so it is new again at 500 even when it is seen on every frame. With the default filter
		// of 0, no difference is below it, so every frame reports every code once.
		final long now = SystemClock.elapsedRealtime();
		mNewlyDecodedCodes.clear();
		for (Code code : codes) {
			Long reported = mReportedCodes.get(code);
			if (mNewlyDecodedCodes.contains(code)
					|| (reported != null && now - reported < mCodeDuplicateFilter)) {
				continue;
			}
			mNewlyDecodedCodes.add(code);
			mReportedCodes.put(code, now);
		}

		// Pruning by the longer duration keeps entries for both rules. getAllDecodedCodes still
		// applies the caching duration itself, since the filter may be the longer one.
		final long kept = Math.max(mCodeCachingDuration, mCodeDuplicateFilter);
		mReportedCodes.values().removeIf(reported -> now - reported >= kept);
	}

	public boolean hasNewlyDecodedCodes() {
		return !mNewlyDecodedCodes.isEmpty();
	}

	public List<Code> getNewlyDecodedCodes() {
		// A copy, so listeners can keep it past the next update.
		return new ArrayList<Code>(mNewlyDecodedCodes);
	}

	/**
	 * The codes reported as new within the caching duration.
	 */
	public List<Code> getAllDecodedCodes() {
		long now = SystemClock.elapsedRealtime();
		List<Code> codes = new ArrayList<Code>();
		for (Map.Entry<Code, Long> entry : mReportedCodes.entrySet()) {
			if (now - entry.getValue() < mCodeCachingDuration) {
				codes.add(entry.getKey());
			}
		}
		return codes;
	}

	public void stopScanning() {
		mUserRequestedStop = true;
	}

	public void pauseScanning() {
		mUserRequestedPause = true;
	}

	public boolean hasUserRequestedStop() {
		return mUserRequestedStop;
	}

	public boolean hasUserRequestedPause() {
		return mUserRequestedPause;
	}

	public void resetUserRequests() {
		mUserRequestedStop = false;
		mUserRequestedPause = false;
	}

	public void reset() {
		mNewlyDecodedCodes.clear();
		mReportedCodes.clear();
		resetUserRequests();
	}
}
