/*
 * Lazily creates one shared factory under a class-wide lock. subscribeForReader never reuses a
 * reader, so each call yields an independent ScanditSDKBarcodeReader.
 */
package com.zenberix.scanditsdk.internal;

import com.zenberix.scanditsdk.ScanditSDKBarcodeReader;

public class ScanditSDKBarcodeReaderFactory {
	private static ScanditSDKBarcodeReaderFactory sInstance = null;

	public static synchronized ScanditSDKBarcodeReaderFactory getInstance() {
		if (sInstance == null) {
			sInstance = new ScanditSDKBarcodeReaderFactory();
		}
		return sInstance;
	}

	/**
	 * Each subscriber gets a reader of its own.
	 */
	public ScanditSDKBarcodeReader subscribeForReader() {
		return new ScanditSDKBarcodeReader();
	}
}
