package de.ixmedor.util.reflection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class BeanHierarchyPrinterTest {

    private static String run(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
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
        String tree = run("-c", "de.obvenor.korrida.common.User", "-p", "java.util");
        assertTrue(tree.startsWith("- User\n  + ID (int)\n  + city (String)\n"), tree);
        assertTrue(tree.contains("\n  - customerLocale (Locale)\n    + ISO3Country (String)\n"), tree);
        assertTrue(tree.contains("\n  - licensee (Licensee)\n    + city (String)\n"), tree);
        assertTrue(tree.contains("\n    + countryInEU (boolean)\n"), tree);
    }

    @Test
    void mainShowsUsageWithoutASingleClass() throws Exception {
        String usage = run("-p", "java.util");
        assertTrue(usage.startsWith("Invalid arguments. Class argument ('-c') is missing.\nUsage:\n"), usage);
        assertEquals("Invalid arguments. Only one Class argument ('-c') is allowed.", run("-c", "a.B", "-c", "c.D").split("\n")[0]);
    }
}
