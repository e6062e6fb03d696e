/*
 * Checks that Util.extract returns the part of the text matching the regex, for example /live/4521
 * taken out of a longer URL, and an empty string when nothing matches.
 */
package com.obnenix.general;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilTest {

	@Test
	public void extractAnswersEmptyWhenNothingMatches() {
		assertEquals("", Util.extract("<title>[^<]+", "<html><body>no title</body></html>"));
		assertEquals("/live/4521", Util.extract("/live/\\d+", "http://x/live/4521/events"));
	}
}
