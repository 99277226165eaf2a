/*
 * Checks where a page gets its correction style, comment holder and customer locale. The page's
 * own value is used if set, then the project's. Style and comment holder can also come from the
 * user's JSON. User, Project and Page are each built as an anonymous subclass.
 */
package de.obvenor.korrida.common;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class PageTest {

  @Test
  void correctionStyleAndCommentHolderComeFromPageProjectOrUser() {
    User user = new User("{corrStyle:'Red', commentHolder:'※'}") {};
    Project project = new Project(user) {};
    Page page = new Page(project) {};
    assertEquals("Red", page.getCorrectionStyle(true));
    // With false there is no fallback, and the page itself has no style yet, so the result is the
    // empty string.
    assertEquals("", page.getCorrectionStyle(false));
    assertEquals("※", page.getCommentHolder(true));

    // A project value hides the user's until the page sets its own.
    project.setCorrectionStyle("Blue");
    assertEquals("Blue", page.getCorrectionStyle(true));
    page.setCorrectionStyle("Green");
    page.setCommentHolder("K");
    assertEquals("Green", page.getCorrectionStyle(true));
    assertEquals("K", page.getCommentHolder(true));

    // nobody set a comment holder: the page shows "C"
    assertEquals("C", new Page(new Project(new User("{}") {}) {}) {}.getCommentHolder(true));
  }

  @Test
  void aCustomerLocaleWithoutCountryIsReadBack() {
    Project project = new Project(new User("{}") {}) {};
    Page page = new Page(project) {};
    // Locale.GERMAN has a language and no country, and it must come back equal from the project
    // and from the page. A country locale set on the page then wins.
    project.setCustomerLocale(Locale.GERMAN);
    assertEquals(Locale.GERMAN, project.getCustomerLocale());
    assertEquals(Locale.GERMAN, page.getCustomerLocale(true));
    page.setCustomerLocale(Locale.FRANCE);
    assertEquals(Locale.FRANCE, page.getCustomerLocale(true));
  }
}
