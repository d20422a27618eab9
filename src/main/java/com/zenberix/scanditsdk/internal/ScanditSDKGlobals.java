/*
 * Holds the wrapping framework's name, which the tests see reach the engine's reader.
 */
package com.zenberix.scanditsdk.internal;

public class ScanditSDKGlobals {
	/** "native" unless a wrapping framework sets its own name. */
	public static String usedFramework = "native";
}
