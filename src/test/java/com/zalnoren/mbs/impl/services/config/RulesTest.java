/*
 * Checks, by direct calls and with no framework running, how version strings become three short
 * fields, how two such arrays compare, how event topics match patterns with wildcards, and how an
 * id is found in a flat array read at a fixed step.
 */
package com.zalnoren.mbs.impl.services.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalnoren.util.ref.Log;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the jobs rest on that need no framework. */
public class RulesTest {

	@BeforeClass
	public static void log() {
		// Runs once for the whole class, since the field is static; the logger is given a null
		// context.
		ConfigActivator.log = new Log(null, false);
	}

	@Test
	public void versionStringsParseToThreeFields() {
		// Missing trailing fields are filled with 0, so "1.2" gives {1, 2, 0} and "3" gives {3, 0,
		// 0}.
		assertArrayEquals(new short[] {1, 2, 3}, InitialConfigurationLoader.parseVerString("p", "1.2.3"));
		assertArrayEquals(new short[] {1, 2, 0}, InitialConfigurationLoader.parseVerString("p", "1.2"));
		assertArrayEquals(new short[] {3, 0, 0}, InitialConfigurationLoader.parseVerString("p", "3"));
	}

	@Test
	public void badOrMissingVersionsCompareAsZero() {
		short[] zero = InitialConfigurationLoader.null_ver;
		// assertSame checks identity, so each of these inputs must return the shared null_ver
		// array itself, not an equal copy; "70000" is rejected because it exceeds the short
		// maximum of 32767.
		assertSame(zero, InitialConfigurationLoader.parseVerString("p", null));
		assertSame(zero, InitialConfigurationLoader.parseVerString("p", "NULL_VERSION"));
		assertSame(zero, InitialConfigurationLoader.parseVerString("p", ".1"));
		assertSame(zero, InitialConfigurationLoader.parseVerString("p", "1.2.3.4"));
		assertSame(zero, InitialConfigurationLoader.parseVerString("p", "70000"));
	}

	@Test
	public void shortVersionsCompareFieldByField() {
		// "1.2" pads to {1, 2, 0}, equal to "1.2.0", so this gives true; the two false cases
		// differ in opposite directions (a lower last field, a higher first field), so these cases
		// expect true only for equal fields.
		assertTrue(InitialConfigurationLoader.compareShortVersions(
				InitialConfigurationLoader.parseVerString("p", "1.2"),
				InitialConfigurationLoader.parseVerString("p", "1.2.0")));
		assertFalse(InitialConfigurationLoader.compareShortVersions(new short[] {1, 2, 3}, new short[] {1, 2, 4}));
		assertFalse(InitialConfigurationLoader.compareShortVersions(new short[] {2, 0, 0}, new short[] {1, 0, 0}));
	}

	@Test
	public void topicsMatchByWholeSegmentsAndWildcard() {
		CMReDispatcher rd = new CMReDispatcher();
		String updated = "org/osgi/service/cm/ConfigurationEvent/CM_UPDATED";
		assertTrue(rd.matchTopic("*", updated));
		assertTrue(rd.matchTopic(updated, updated));
		assertTrue(rd.matchTopic("org/osgi/service/cm/ConfigurationEvent/*", updated));
		assertTrue(rd.matchTopic("org/osgi/service/*", updated));
		assertFalse(rd.matchTopic("org/osgi/service/cm/ConfigurationEvent/CM_DELETED", updated));
		assertFalse(rd.matchTopic("org/osgi/service/event/*", updated));
		// Expected to be false: a "*" joined to text does not count as a wildcard, so
		// "Configuration*" does not match the segment "ConfigurationEvent".
		assertFalse(rd.matchTopic("org/osgi/service/cm/Configuration*", updated));
	}

	@Test
	public void idsMatchAtTheStepOfTheArray() {
		// Read at step 2, only indexes 0 and 2 hold ids; "Config" sits at 1 and 3, so it is not
		// found, and a null array gives false.
		String[] pairs = {"a", "Config", "b", "Config"};
		assertTrue(InitialConfigurationLoader.isIn("b", pairs, 2));
		assertFalse(InitialConfigurationLoader.isIn("Config", pairs, 2));
		assertFalse(InitialConfigurationLoader.isIn("a", null, 2));
	}
}
