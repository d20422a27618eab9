/*
 * An immutable pair of symbology and decoded text, built only from the engine's JSON result. Value
 * equality lets ScanSession use codes as map keys and compare them across frames.
 */
package com.zenberix.scanditsdk.internal;

import com.zenberix.scanditsdk.interfaces.ScanditSDK;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One code that the engine decoded.
 */
public class Code {
	private final ScanditSDK.Symbology mSymbology;
	private final String mData;

	private Code(ScanditSDK.Symbology symbology, String data) {
		mSymbology = symbology;
		mData = data;
	}

	/**
	 * Reads the engine's result, {"symbology": "<Symbology name>", "data": "<text>"}.
	 */
	public static Code createFromJSON(String json) throws JSONException {
		JSONObject object = new JSONObject(json);
		String symbology = object.getString("symbology");
		try {
			// valueOf is exact and case-sensitive, so "qr" is rejected; its
			// IllegalArgumentException becomes a JSONException so callers handle one exception
			// type. A missing key also throws JSONException, from getString.
			return new Code(ScanditSDK.Symbology.valueOf(symbology), object.getString("data"));
		} catch (IllegalArgumentException e) {
			throw new JSONException("Unknown symbology " + symbology);
		}
	}

	public ScanditSDK.Symbology getSymbology() {
		return mSymbology;
	}

	public String getData() {
		return mData;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Code && ((Code) other).mSymbology == mSymbology
				&& ((Code) other).mData.equals(mData);
	}

	@Override
	public int hashCode() {
		return mSymbology.hashCode() * 31 + mData.hashCode();
	}
}
