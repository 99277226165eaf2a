package de.obvenor.korrida.client.corrstyle;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class CorrStyleTest {

  /**
   * Every kind maps to an empty style, so the assertions depend only on the segment texts.
   */
  private static final CorrStyle style_ = new CorrStyle(new JSONObject("{name:'plain', insertion:{}, deletion:{}, comment:{}}"));

  /** The texts of the single line shown for the given kind/text pairs, built on the JavaFX thread. */
  private static List<String> shown(int maxLength, String... kindsAndTexts) throws Exception {
    // Arguments come in kind/text pairs; an odd count fails with an index out of bounds at i + 1.
    JSONArray acr = new JSONArray();
    for (int i = 0; i < kindsAndTexts.length; i += 2)
      acr.put(new JSONObject().put("kind", kindsAndTexts[i]).put("text", kindsAndTexts[i + 1]));
    // Platform.startup throws IllegalStateException when the toolkit already runs, as it does
    // after an earlier test in the same JVM.
    try { Platform.startup(() -> {}); } catch (IllegalStateException alreadyStarted) { }
    // Without this, closing the last window would end the JavaFX thread, and later runLater calls
    // would never run.
    Platform.setImplicitExit(false);
    // The nodes are built on the JavaFX thread; the task carries the result or exception back to
    // the test thread.
    FutureTask<Node> task = new FutureTask<>(() -> style_.toNodeSingleLineLimited(acr, maxLength));
    Platform.runLater(task);
    List<String> texts = new ArrayList<>();
    // The timeout fails the test instead of hanging if the JavaFX thread never runs the task.
    for (Node n : ((HBox) task.get(10, TimeUnit.SECONDS)).getChildren())
      texts.add(((Text) n).getText());
    return texts;
  }

  @Test
  void unmarkedTextIsShortenedLongestFirstAndMarkedTextKept() throws Exception {
    // fits: consecutive unmarked parts are joined, line breaks become spaces, nothing is cut
    assertEquals(List.of("Once upon a time there", "old", " king"),
        shown(50, "", "Once upon a time\n", "", "there", "deletion", "old", "", " king"));

    // too long: the longest unmarked parts are cut, the first at its start, the last at its end,
    // until the surplus is gone; the remaining unmarked part and the marked ones stay whole
    String first = "Once upon a time there lived a king", middle = "who had three daughters and one son",
        last = "and they all lived happily ever after";
    // The parts total 115 characters (35 + 3 + 35 + 5 + 37) against a limit of 60. The first and
    // middle parts both have 35 characters, yet only the first is cut.
    List<String> t = shown(60, "", "Once upon a time\n", "", "there lived a king", "deletion", "old",
        "", middle, "insertion", "young", "", last);
    // Five segments, because the two leading unmarked parts are joined into one.
    assertEquals(5, t.size());
    assertTrue(t.get(0).startsWith("...") && first.endsWith(t.get(0).substring(3)) && t.get(0).length() < first.length(), t.get(0));
    assertEquals(List.of("old", middle, "young"), t.subList(1, 4));
    assertTrue(t.get(4).endsWith("...") && last.startsWith(t.get(4).substring(0, t.get(4).length() - 3)), t.get(4));

    // an unmarked part between marked ones is cut in its middle
    String between = "a long stretch of unmarked words between";
    // The parts total 47 characters against 20, so the only unmarked part must be cut.
    t = shown(20, "insertion", "New", "", between, "deletion", "gone");
    String cut = t.get(1);
    assertEquals(List.of("New", "gone"), List.of(t.get(0), t.get(2)));
    assertTrue(cut.length() < between.length() && cut.contains("..."), cut);
    assertTrue(between.startsWith(cut.substring(0, cut.indexOf("..."))) && between.endsWith(cut.substring(cut.indexOf("...") + 3)), cut);
    assertFalse(cut.startsWith("...") || cut.endsWith("..."), cut);
  }
}
