/*
 * Called after each frame with the engine's own ScanSession, not a copy.
 */
package com.zenberix.scanditsdk.internal;

public interface ProcessFrameCallback {
	void onFrameCompleted(ScanSession session);
}
