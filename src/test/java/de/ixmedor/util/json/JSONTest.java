/*
 * Tests the JSON helpers: merging objects, key lookup, order-insensitive array wrappers, deep
 * copies into a backed container, path lookups that throw on a missing leaf, and a list view that
 * writes changes back to its container.
 */
package de.ixmedor.util.json;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.jayway.jsonpath.PathNotFoundException;

class JSONTest {

	@Test
	void updateTakesOverNonEmptyValuesAndContainsKeyFindsAnyKey() {
		JSONObject dest = new JSONObject("{name:'eva', mail:'eva@example.org', id:3}");
		// update changes dest in place and returns it.
		assertSame(dest, JSON.update(dest, new JSONObject("{name:'ada', mail:'', zone:'Europe/Berlin', id:4}")));
		assertEquals("ada", dest.getString("name"));
		assertEquals("eva@example.org", dest.getString("mail"));  // an empty string does not overwrite
		assertEquals("Europe/Berlin", dest.getString("zone"));
		assertEquals(4, dest.getInt("id"));
		// name, mail and id are kept or overwritten and zone is added: 4 keys.
		assertEquals(4, dest.length());
		assertSame(dest, JSON.update(dest, new JSONObject()));
		assertEquals(4, dest.length());

		// True if any one of the given keys is present.
		assertTrue(JSON.containsKey(dest, "pw", "mail"));
		assertFalse(JSON.containsKey(dest, "pw", "loginToken"));
		// With no keys to look for, the answer is false.
		assertFalse(JSON.containsKey(dest));
	}

	@Test
	void equalArrayWrappersAreFoundInHashSet() {
		Set<JAWrapper> set = new HashSet<>();
		set.add(new JAWrapper(new JSONArray("[1, {a:2}]"), "list"));
		// The arrays hold the same items in another order, yet the wrappers are equal and hash
		// alike.
		assertTrue(set.contains(new JAWrapper(new JSONArray("[{a:2}, 1]"), "list")));
	}

	@Test
	void putAllCopiesNestedValues() {
		JOBackedContainer src = new JOBackedContainer(new JSONObject("{o:{b:1}, l:[1, 2]}"), "c", null);
		JOBackedContainer dest = new JOBackedContainer("c", null);
		// putAll copies nested objects and arrays, so changes to the source below don't reach
		// dest.
		dest.putAll(src);
		src.getWrapped().getJSONObject("o").put("b", 2);
		src.getWrapped().getJSONArray("l").put(3);
		assertEquals(1, dest.getWrapped().getJSONObject("o").getInt("b"));
		assertEquals(2, dest.getWrapped().getJSONArray("l").length());
	}

	@Test
	void throwWhenMissingLeafThrowsForMissingLeaf() {
		JSONManipulator jim = JSONManipulator.builder().concerning(new JSONObject("{a:{b:1}}"))
				.throwWhenMissingLeaf().build();
		assertEquals(1, jim.get("a.b"));
		assertThrows(PathNotFoundException.class, () -> jim.get("a.c"));
		assertThrows(PathNotFoundException.class, () -> jim.getPaths("a.c"));
	}

	@Test
	void listOverScalarKeepsContainerUpToDate() {
		JSONObject jo = new JSONObject("{a:'x'}");
		// The list wraps the single string under key "a" of jo and writes every change back there.
		List<Object> li = new ListOverAggregate<Object, Object>(jo.get("a"), "a", jo);
		ListIterator<Object> it = li.listIterator();
		it.next();
		it.set("y");
		assertEquals("y", jo.get("a"));

		li.add("z");
		li.add("y");
		assertTrue(li.removeAll(List.of("y")));  // every "y", not just the first
		// After removeAll only "z" is left, and it is stored under "a" as a plain value, not as an
		// array.
		assertEquals("z", jo.get("a"));

		assertArrayEquals(new String[] { "z" }, li.toArray(new String[0]));
	}
}
