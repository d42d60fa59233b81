/*
 * Checks that Version.fromString pads missing parts with zero and keeps the parts before a
 * non-numeric one, and that compareTo compares numerically, so 2.14.1 ranks above 2.9.5.
 */
package com.albevio.dexter.android.walsworth.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest {

	@Test
	public void parsesAndOrdersVersionsKeepingPartsBeforeABadOne() {
		assertEquals("2.14.0", Version.fromString("2.14").toString());
		assertEquals("3.1.0", Version.fromString("3.1.x").toString());
		assertTrue(Version.fromString("2.14.1").compareTo(Version.fromString("2.9.5")) > 0);
		assertTrue(Version.fromString("1.0.0").compareTo(new Version(1, 0, 1)) < 0);
	}
}
