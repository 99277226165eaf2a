package de.ixmedor.util.stringing;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StringingTest {

	@Test
	void membershipNumberListsAndQuoteTrimming() {
		assertTrue(Stringing.isContainedIn("Germany", "Deutschland", "Germany"));
		// Case counts here, unlike in isContainedInIgnoreCase.
		assertFalse(Stringing.isContainedIn("germany", "Deutschland", "Germany"));
		assertTrue(Stringing.isContainedInIgnoreCase("YES", "true", "yes"));

		// number lists as settings store them: comma separated, read with comma or semicolon
		assertArrayEquals(new int[] {1, -2, 30}, Stringing.toIntArray("1,-2;30"));
		// Written with commas only.
		assertEquals("1,-2,30", Stringing.toString(new int[] {1, -2, 30}));
		assertArrayEquals(new long[] {7, 8}, Stringing.toLongArray(Stringing.toString(new long[] {7, 8})));
		assertArrayEquals(new double[] {0.5, 2.0}, Stringing.toDoubleArray(Stringing.toString(new double[] {0.5, 2.0})));

		// quotes are taken off once, and by trimOnceWhenPair only when both ends carry the same one
		assertEquals("a \"b\"", Stringing.trimOnceWhenPair("'a \"b\"'", '"', '\''));
		// The ends carry different quotes, so nothing is removed.
		assertEquals("'a\"", Stringing.trimOnceWhenPair("'a\"", '"', '\''));
		// A lone quote is no pair and stays.
		assertEquals("'", Stringing.trimQuotesWhenPair("'"));
		// Only the outer pair is removed.
		assertEquals("\"a\"", Stringing.trimQuotesOnce("\"\"a\"\""));
		// trimQuotesOnce removes a quote even without a partner.
		assertEquals("a", Stringing.trimQuotesOnce("'a"));
		// trimQuotes keeps removing, across both kinds of quote.
		assertEquals("a", Stringing.trimQuotes("\"'a'\""));
	}

	@Test
	void emptyNumberArraysMakeEmptyStrings() {
		// Empty arrays give an empty string, not null.
		assertEquals("", Stringing.toString(new int[0]));
		assertEquals("", Stringing.toString(new byte[0]));
		assertEquals("", Stringing.toString(new double[0]));
	}
}
