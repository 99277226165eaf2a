package de.obvenor.korrida.common;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PageTest {

  @Test
  void correctionStyleAndCommentHolderComeFromPageProjectOrUser() {
    User user = new User("{corrStyle:'Red', commentHolder:'※'}") {};
    Project project = new Project(user) {};
    Page page = new Page(project) {};
    assertEquals("Red", page.getCorrectionStyle(true));
    assertEquals("", page.getCorrectionStyle(false));
    assertEquals("※", page.getCommentHolder(true));

    project.setCorrectionStyle("Blue");
    assertEquals("Blue", page.getCorrectionStyle(true));
    page.setCorrectionStyle("Green");
    page.setCommentHolder("K");
    assertEquals("Green", page.getCorrectionStyle(true));
    assertEquals("K", page.getCommentHolder(true));

    // nobody set a comment holder: the page shows "C"
    assertEquals("C", new Page(new Project(new User("{}") {}) {}) {}.getCommentHolder(true));
  }
}
