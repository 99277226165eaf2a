package de.obvenor.korrida.client.corrstyle;

import de.ixmedor.util.collection.Triple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>Provides styled JavaFX nodes containing correction text
 * or marked correction text, where text outside of correction
 * markers can be shortened.
 * 
 * <p>Each style is read from a JSON object with a "name" and
 * the sub styles "insertion", "deletion" and "comment", each
 * of which may define:
 * <ul>
 * <li>foreground-fx: JavaFX style string for the text;
 * <i>if it is not empty, all other formating attributes will be ignored.</i>
 * <li>background-fx: style string of a box immediately
 * enclosing the text.
 * </ul>
 */
public class CorrStyle {

  private String name_;
  private InsOrDelStyle insertionStyle_;
  private InsOrDelStyle deletionStyle_;
  private CommentStyle commentStyle_;
  
  /**
   * Per-thread text shown by every comment segment. A value set by setCommentHolder is seen only
   * on the thread that set it; other threads still get "Comment".
   */
  private ThreadLocal<String> commentHolder_ = ThreadLocal.withInitial(()->"Comment");
  
  public String getName() { return name_; }
  
  private abstract class SubStyle {
    private String fxForegroundStyle_ = "";
    private String fxBackgroundStyle_ = "";
    private boolean strikeThrough_;
    private boolean underline_;
    
    abstract Node toNode(String s);
    
    /**
     * A non-empty foreground style replaces the strike-through and underline flags entirely. A
     * non-empty background style wraps the text in a VBox that carries that style.
     */
    protected Node toNode(Text text) {
      if (! fxForegroundStyle_.isEmpty())
        text.setStyle(fxForegroundStyle_);
      else {
        if (strikeThrough_)
          text.setStrikethrough(true);
        if (underline_)
          text.setUnderline(true);
      }
      if (! fxBackgroundStyle_.isEmpty()) {
        VBox v = new VBox();
        v.setStyle(fxBackgroundStyle_);
        v.getChildren().add(text);
        return v;
      }
      else
        return text;
    }
    
    private SubStyle(String cssClass, String tag, JSONObject jo) {
      // optString gives an empty string for a missing key, and an empty string means no style.
      fxForegroundStyle_ = jo.optString("foreground-fx");
      fxBackgroundStyle_ = jo.optString("background-fx");
    }
  }
  
  private class InsOrDelStyle extends SubStyle {
    private InsOrDelStyle(String cssClass, String tag, JSONObject jo) { super(cssClass, tag, jo); }
    Node toNode(String s) { return toNode(new Text(s)); }
  }
  
  private class CommentStyle extends SubStyle {
    private CommentStyle(String cssClass, String tag, JSONObject jo) { super(cssClass, tag, jo); }
    /**
     * The segment text is ignored; a comment shows the calling thread's holder text instead.
     */
    Node toNode(String s) { return toNode(new Text(commentHolder_.get())); }
  }
  
  CorrStyle(JSONObject jo) {
    name_ = jo.optString("name");
    insertionStyle_ = new InsOrDelStyle("korrins", "span", jo.optJSONObject("insertion"));
    deletionStyle_ = new InsOrDelStyle("korrdel", "span", jo.optJSONObject("deletion"));
    commentStyle_ = new CommentStyle("korrcomm", "span", jo.optJSONObject("comment"));
  }

  public void setCommentHolder(String ch) { commentHolder_.set(ch); }
  
  private SubStyle subStyleFor(String kind) {
    switch (kind) {
    case "insertion":  return insertionStyle_;
    case "deletion":   return deletionStyle_;
    case "comment":    return commentStyle_;
    default:           return null;
    }
  }
  
  /**
   * Unknown kinds, including the empty kind of unmarked text, become plain unstyled Text.
   */
  private Node toNode(String kind, String s) {
    SubStyle ss = subStyleFor(kind);
    return ss != null ? ss.toNode(s) : new Text(s);
  }
  
  /**
   * @param acr Array of JSON objects containing a correction sequence.
   * @param maxLength Maximum total length of the text content.
   * @return List of segments, wherein line breaks have been replaced by
   *         spaces and text parts outside of correction markers shortened
   *         if necessary.
   */
  private static List<Triple<String, String, Character>> removeLineBreaksAndShorten(JSONArray acr, int maxLength) {
    List<Triple<String, String, Character>> li = new ArrayList<>(acr.length());
    List<Triple<String, String, Character>> unmarkedSegments = new LinkedList<>();
    int len = 0;
    Triple<String, String, Character> tp = null;
    // Consecutive entries with the same kind merge into one segment. Its position is F if it
    // starts at index 0, otherwise I, and it becomes L once it reaches the last index, so a
    // multi-entry run covering the whole array ends as L.
    for (int i = 0; i < acr.length(); i++) {
      JSONObject jo = acr.optJSONObject(i);
      String text = jo.optString("text");
      // Newlines become spaces, then each pair of spaces becomes one in a single pass. The length
      // counts below use this normalized text.
      text = text.replaceAll("\n", " ").replaceAll("  ", " ");
      String kind = jo.optString("kind");
      if (tp == null || ! kind.equals(tp.a_)) {
        char pos = i == 0 ? 'F' : i == acr.length()-1 ? 'L' : 'I';
        tp = new Triple<>(kind, text, pos);
        li.add(tp);
        len += tp.b_.length();
        // Only segments with an empty kind may be shortened.
        if (tp.a_ == null || tp.a_.isEmpty())
          unmarkedSegments.add(tp);
      }
      else {
        tp.b_ += text;
        len += text.length();
        if (i == acr.length()-1)
          tp.c_ = 'L';
      }
    }
    // sort unmarked segments by size, longest first
    if (unmarkedSegments.size() > 1)
      Collections.sort(unmarkedSegments, (Triple<String, String, Character> t1, Triple<String, String, Character> t2) ->
        t1.b_.length() > t2.b_.length() ? -1
        : t1.b_.length() < t2.b_.length() ? 1
        : 0);
    // shorten text in unmarked segments, if necessary
    if (len > maxLength) {
      // Each cut removes reduce characters and adds three for the ellipsis, so surplus drops by
      // reduce - 3 and never goes below zero. The list is sorted longest first, so a segment too
      // short to cut ends the loop for all the rest. The result can therefore stay above
      // maxLength.
      int surplus = len - maxLength;
      for (Triple<String, String, Character> p : unmarkedSegments) {
        if (p.c_ == 'F') {  // check if first
          if (p.b_.length() < 8)
            break;
          // At least three trailing characters are kept. Example: 10 chars with surplus 4 gives
          // reduce = min(7, 7) = 7, so "..." plus the last 3 chars, 6 in all.
          int reduce = Math.min(p.b_.length() - 3, surplus + 3);
          p.b_ = "..." + p.b_.substring(reduce);
          surplus -= reduce - 3;
        }
        else if (p.c_ == 'L') {  // check if last
          if (p.b_.length() < 8)
            break;
          // At least three leading characters are kept before the ellipsis.
          int reduce = Math.min(p.b_.length() - 3, surplus + 3);
          p.b_ = p.b_.substring(0, p.b_.length() - reduce) + "...";
          surplus -= reduce - 3;
        }
        else {  // somewhere in between
          if (p.b_.length() < 11)
            break;
          // At least six characters are kept, split around the ellipsis. Example: 20 chars with
          // surplus 5 gives reduce = 8, keeping chars 0-5 and 14-19, 15 in all.
          int reduce = Math.min(p.b_.length() - 6, surplus + 3);
          p.b_ = p.b_.substring(0, (p.b_.length() - reduce)/2) + "..." + p.b_.substring((p.b_.length() + reduce)/2);
          surplus -= reduce - 3;
        }
        if (surplus == 0)
          break;
      }
    }
    return li;
  }
  
  /**
   * @param acr Array of JSON objects containing a correction sequence.
   * @param maxLength Maximum total length of the text content.
   * @return Box node which displays the segments in one line.
   */
  public Node toNodeSingleLineLimited(JSONArray acr, int maxLength) {
    // Segments appear in input order, each styled by its kind.
    List<Triple<String, String, Character>> li = removeLineBreaksAndShorten(acr, maxLength);
    HBox box = new HBox();
    for (Triple<String, String, Character> p : li)
      box.getChildren().add(toNode(p.a_, p.b_));
    return box;
  }
  
  @Override
  public String toString() { return name_; }
  
}
