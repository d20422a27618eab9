/*
 * Tests ScanSession's duplicate filter and its code cache against Robolectric's system clock,
 * which advance() moves forward, and checks that a Code is only made from well-formed engine JSON.
 */
package com.zenberix.scanditsdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanSessionTest {
	private static Code code(String data) throws JSONException {
		// The data is put into the JSON without escaping, so callers pass only plain text.
		return Code.createFromJSON("{\"symbology\": \"QR\", \"data\": \"" + data + "\"}");
	}

	private static void advance(long ms) {
		ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
	}

	@Test
	public void duplicateFilterHoldsBackAReportedCode() throws Exception {
		ScanSession session = new ScanSession(1000);
		session.setCodeDuplicateFilter(500);
		List<Code> frame = Arrays.asList(code("a"), code("a"));
		session.update(frame);
		// The same code twice in one frame counts as one new code.
		assertEquals(1, session.getNewlyDecodedCodes().size());
		advance(499);
		session.update(frame);
		// At 499 ms the 500 ms filter still holds the repeated code back, and at 500 ms it lets it
		// through again.
		assertFalse(session.hasNewlyDecodedCodes());
		advance(1);
		session.update(frame);
		assertTrue(session.hasNewlyDecodedCodes());

		// A filter of 0 turns the filter off, so an immediate repeat is new.
		session.setCodeDuplicateFilter(0);
		session.update(frame);
		assertTrue(session.hasNewlyDecodedCodes());
	}

	@Test
	public void decodedCodesAreCachedForTheCachingDuration() throws Exception {
		ScanSession session = new ScanSession(1000);
		session.update(Arrays.asList(code("a")));
		advance(999);
		session.update(Arrays.asList(code("b")));
		assertEquals(2, session.getAllDecodedCodes().size());
		advance(1);
		// Code a is 1000 ms old and has dropped out, while b, at 1 ms old, is kept.
		assertEquals(Arrays.asList(code("b")), session.getAllDecodedCodes());
	}

	@Test
	public void onlyTheEnginesJsonMakesACode() throws Exception {
		Code code = code("text");
		assertEquals("QR text", code.getSymbology() + " " + code.getData());
		for (String json : new String[] {
				"not json", "{\"symbology\": \"QR\"}", "{\"symbology\": \"NOPE\", \"data\": \"x\"}"}) {
			try {
				Code.createFromJSON(json);
				fail(json);
			} catch (JSONException expected) {
			}
		}
	}
}
