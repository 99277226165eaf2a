/*
 * Checks that ThingsLender ends a lend for modification that wasn't nested in another when it is
 * returned, even while another lend is open, and publishes its changes for readers.
 */
package de.ixmedor.util.lender;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import de.ixmedor.util.lender.ThingsLender.ModThingRetMode;

class ThingsLenderTest {

	/**
	 * The simplest lender: a thing is a list holding its id, and cloning copies the list.
	 */
	private static class ListLender extends ThingsLender<ArrayList<String>, String> {
		@Override
		protected ArrayList<String> clone(ArrayList<String> t) {
			return new ArrayList<String>(t);
		}

		@Override
		protected ArrayList<String> load(String id) {
			return new ArrayList<String>(List.of(id));
		}
	}

	@Test
	void lendTakenBeforeAnOuterLendEndsOnItsReturn() throws Exception {
		ListLender lender = new ListLender();
		// The returned list is the lent copy; the added entry must show up for readers only after
		// publishing.
		lender.getToModify("a", false).add("changed");
		lender.getToModify("b", true);
		lender.doneModifying("a", ModThingRetMode.PUBLISH);

		// "a" was no inner lend of "b": it is free and published at once
		assertNull(lender.getModificationID("a"));
		assertEquals(List.of("a", "changed"), lender.getToRead("a"));

		lender.doneModifying("b", ModThingRetMode.PUBLISH);
		// Returning "b" ends its lend as well, so neither id is still being modified.
		assertNull(lender.getModificationID("b"));
	}
}
