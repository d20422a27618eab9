/*
 * Gets the scan session, from which listeners read the newly decoded codes.
 */
package com.zenberix.scanditsdk.interfaces;

import com.zenberix.scanditsdk.internal.ScanSession;

public interface ScanditSDKOnScanListener {
	void didScan(ScanSession session);
}
