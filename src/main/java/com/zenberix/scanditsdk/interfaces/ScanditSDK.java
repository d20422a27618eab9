/*
 * Enums shared by settings and results. Code.createFromJSON looks symbologies up by exact constant
 * name, so renaming one breaks parsing of the engine's results.
 */
package com.zenberix.scanditsdk.interfaces;

public interface ScanditSDK {
	enum WorkingRange {
		STANDARD_RANGE,
		LONG_RANGE,
		HIGH_DENSITY
	}

	enum Symbology {
		EAN13,
		UPC12,
		UPCE,
		CODE39,
		PDF417,
		DATAMATRIX,
		QR,
		ITF,
		CODE128,
		CODE93,
		MSI_PLESSEY,
		GS1_DATABAR,
		GS1_DATABAR_EXPANDED,
		CODABAR,
		EAN8,
		AZTEC
	}
}
