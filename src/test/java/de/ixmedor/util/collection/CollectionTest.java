/*
 * Tests for the collection helpers: case-insensitive maps and sets keep one casing per word, equal
 * pairs and triples are found in a hash set, and a lazily filling iterator reports failures and
 * stays at its end.
 */
package de.ixmedor.util.collection;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CollectionTest {

	@Test
	void caseInsensitiveStringMap2KeepsOneKeyPerWord() {
		CaseInsensitiveStringMap2<Integer> map = new CaseInsensitiveStringMap2<Integer>();
		map.put("Colour", 1);
		map.put("colour", 2);
		// The second put replaces both the value and the casing, so only "colour"→2 is left.
		assertEquals(Map.of("colour", 2), new LinkedHashMap<String, Integer>(map));

		map.remove("COLOUR");
		assertTrue(map.isEmpty());
		assertTrue(map.keySet().isEmpty());

		Map<String, Integer> other = new LinkedHashMap<String, Integer>();
		other.put("Size", 1);
		other.put("SIZE", 2);
		// Copying a map with two casings of one word keeps the one put last.
		assertEquals(Set.of("SIZE"), new CaseInsensitiveStringMap2<Integer>(other).keySet());
	}

	@Test
	void caseInsensitiveStringSetFromACollectionKeepsOneCasing() {
		CaseInsensitiveStringSet set = new CaseInsensitiveStringSet(List.of("Word", "word"));
		assertEquals(1, set.size());
		set.remove("WORD");
		assertTrue(set.isEmpty());
	}

	@Test
	void equalPairsAndTriplesHashAlike() {
		Set<Object> set = new HashSet<Object>();
		set.add(new Pair<String, Integer>("a", 1));
		// Both tuples are in one set to check that each is found again by an equal new instance.
		set.add(new Triple<String, Integer, Object>("a", 1, null));
		assertTrue(set.contains(new Pair<String, Integer>("a", 1)));
		assertTrue(set.contains(new Triple<String, Integer, Object>("a", 1, null)));
	}

	/** Hands out 1 … size in portions, or fails on fetching when size is negative. */
	private static LazyCollectingIterator<Integer, Integer> numbers(final int size, int portion) {
		return new LazyCollectingIterator<Integer, Integer>(portion) {
			@Override
			protected Integer fillPortion(List<Integer> li, Integer lowerBound, Integer upperBound, int limit)
					throws Exception {
				// A negative size makes every fetch fail, standing for a source that can't be
				// reached.
				if (size < 0)
					throw new Exception("source not reachable");
				// With size 3 and limit 2, a call without a lower bound adds 1 and 2 and returns
				// 2; a call with lower bound 2 adds only 3 and returns 3.
				int from = lowerBound != null ? lowerBound : 0;
				for (int i = from; i < size && i < from + limit; i++)
					li.add(i + 1);
				return from + li.size();
			}
		};
	}

	@Test
	void lazyCollectingIteratorReportsAFailedFetch() {
		// The failure inside fillPortion surfaces from hasNext as an IllegalStateException.
		assertThrows(IllegalStateException.class, () -> numbers(-1, 2).hasNext());
	}

	@Test
	void lazyCollectingIteratorStaysAtItsEnd() {
		LazyCollectingIterator<Integer, Integer> it = numbers(3, 2);
		int sum = 0;
		while (it.hasNext())
			sum += it.next();
		// Three numbers fetched in portions of two add up to 1 + 2 + 3 = 6.
		assertEquals(6, sum);
		assertFalse(it.hasNext());
	}
}
