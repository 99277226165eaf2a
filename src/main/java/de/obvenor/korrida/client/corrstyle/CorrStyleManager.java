package de.obvenor.korrida.client.corrstyle;

import de.ixmedor.util.io.IO;
import de.ixmedor.util.loader.ResourceLoader;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class CorrStyleManager {
  
  /**
   * Kept in resource order; the first entry serves as the default style.
   */
  private static List<CorrStyle> styles_ = new LinkedList<>();
  
  static {
    // A failure here surfaces as ExceptionInInitializerError on first use of the class.
    loadStyles();
  }
  
  @SuppressWarnings("deprecation")
  public static void loadStyles() {
    JSONArray ja;
    try {
      ja = new JSONArray(IO.readText(ResourceLoader.getResourceAsStream("corr-styles.json")));
    }
    catch (JSONException | IOException e) {
      throw new IllegalStateException("Failed to load correction style info from resource \"corr-styles.json\".", e);
    }
    for (int i = 0; i < ja.length(); i++)
      styles_.add(new CorrStyle(ja.optJSONObject(i)));
  }
  
  /**
   * @return List of correction style names.
   *         If no correction styles are loaded,
   *         it will be empty.
   */
  public static List<String> getStyleNames()
  {
    if (styles_.isEmpty())
      return Collections.emptyList();
    else {
      List<String> li = new LinkedList<>();
      for (CorrStyle s : styles_)
        li.add(s.getName());
      return li;
    }
  }
  
  /**
   * @return Array of Strings containing the empty String followed by the names of all loaded correction styles.
   */
  public static String[] getStyleNamesWithEmptyAsArray()
  {
    String[] arr = new String[1 + styles_.size()];
    arr[0] = "";
    int i = 0;
    for (CorrStyle s : styles_)
      arr[++i] = s.getName();
    return arr;
  }
  
  /**
   * @return Array of Strings representing the names of all loaded correction styles.
   */
  public static String[] getStyleNamesAsArray()
  {
    String[] arr = new String[styles_.size()];
    // Starts at -1 so the first pre-increment writes index 0.
    int i = -1;
    for (CorrStyle s : styles_)
      arr[++i] = s.getName();
    return arr;
  }
  
  /**
   * @return Correction style with the specified name if existent,
   *         otherwise the default style
   *         or {@code null} if no correction styles are loaded.
   */
  public static CorrStyle getStyleOrDefault(String name) {
    for (CorrStyle s : styles_)
      if (s.getName().equals(name))
        return s;
    return styles_.isEmpty() ? null : styles_.get(0);
  }
  
  /**
   * @return First correction style loaded from the styles
   *         resource or {@code null} if no correction styles
   *         are loaded.
   */
  public static CorrStyle getDefaultStyle() {
    return styles_.isEmpty() ? null : styles_.get(0);
  }
}
