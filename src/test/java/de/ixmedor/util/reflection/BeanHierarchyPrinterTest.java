/*
 * Runs BeanHierarchyPrinter.main with command line arguments and checks the printed property tree.
 * run captures System.out in a buffer and normalizes line separators so the expected text can use
 * \n on any platform. In the tree an entry with entries below it starts with '-', a leaf with '+',
 * each level is indented two more spaces and each property shows its type in parentheses.
 */
package de.ixmedor.util.reflection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

class BeanHierarchyPrinterTest {

    private static String run(String... args) throws Exception {
        // The previous stream is restored in finally, so a failing main does not leave System.out
        // pointing at the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Autoflush is on so that println output reaches the buffer before it is read.
        System.setOut(new PrintStream(bos, true));
        try {
            BeanHierarchyPrinter.main(args);
        } finally {
            System.setOut(out);
        }
        return bos.toString().replace(System.lineSeparator(), "\n");
    }

    @Test
    void mainPrintsThePropertyTreeOfAClass() throws Exception {
        // With java.util given through -p, the Locale property is expanded as well, which the
        // second assertion checks through its ISO3Country entry.
        String tree = run("-c", "de.obvenor.korrida.common.User", "-p", "java.util");
        assertTrue(tree.startsWith("- User\n  + ID (int)\n  + city (String)\n"), tree);
        assertTrue(tree.contains("\n  - customerLocale (Locale)\n    + ISO3Country (String)\n"), tree);
        assertTrue(tree.contains("\n  - licensee (Licensee)\n    + city (String)\n"), tree);
        assertTrue(tree.contains("\n    + countryInEU (boolean)\n"), tree);
    }

    /** A tree node: its children are nodes again, its tags a list without type argument. */
    public static class Node {
        /**
         * children refers back to Node, so the printer has to print a list element type that is
         * the class itself; tags is a raw list with no element type at all.
         */
        private List<Node> children_;
        @SuppressWarnings("rawtypes")
        private List tags_;
        public List<Node> getChildren() { return children_; }
        public void setChildren(List<Node> children) { children_ = children; }
        @SuppressWarnings("rawtypes")
        public List getTags() { return tags_; }
        @SuppressWarnings("rawtypes")
        public void setTags(List tags) { tags_ = tags; }
    }

    @Test
    void mainPrintsNodesWithListsOfNodesAndUntypedLists() throws Exception {
        String tree = run("-c", Node.class.getName());
        // A typed list gets its element class as an entry below it, printed with the nested
        // class's binary name Outer$Inner, and that class's own children list appears again one
        // level deeper.
        assertTrue(tree.contains("\n  - children (List<Node>)\n    - BeanHierarchyPrinterTest$Node\n      - children (List<Node>)\n"), tree);
        assertTrue(tree.contains("\n      - tags (List)\n"), tree);
    }

    @Test
    void mainShowsUsageWithoutASingleClass() throws Exception {
        String usage = run("-p", "java.util");
        assertTrue(usage.startsWith("Invalid arguments. Class argument ('-c') is missing.\nUsage:\n"), usage);
        // Two -c options are refused as well; only the first output line is compared, since the
        // usage text follows.
        assertEquals("Invalid arguments. Only one Class argument ('-c') is allowed.", run("-c", "a.B", "-c", "c.D").split("\n")[0]);
    }
}
