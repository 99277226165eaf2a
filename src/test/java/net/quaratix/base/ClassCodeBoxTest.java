/*
 * Checks that a ClassCodeBox, asked for a class with a Cell[][] field, lists that class and the
 * array's element class Cell, comma separated.
 */
package net.quaratix.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class ClassCodeBoxTest {

	static class Cell {
	}

	static class Grid {
		Cell[][] cells_;
	}

	@Test
	void classWithATwoDimensionalArrayFieldSendsTheElementClass() throws Exception {
		ClassCodeBox box = new ClassCodeBox(new ClassCodeMissing(ClassCodeMissing.Side.SERVER, List.of(Grid.class.getName())));
		assertEquals(Grid.class.getName() + "," + Cell.class.getName(), box.contents(false));
	}
}
