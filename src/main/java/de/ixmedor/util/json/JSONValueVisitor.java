package de.ixmedor.util.json;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Both handle methods get the containing object or array, so an implementation can replace or
 * remove the value where it sits. Entering and leaving do nothing by default, so an implementation
 * only has to supply the two handle methods when it does not follow the path.
 */
public interface JSONValueVisitor {

  /**
   * The given value is a direct member of an object and can be replaced by
   * assignment to the named field ({@code jo.put(fieldName, newValue)}).
   * 
   * The latter can be removed by a call to
   * {@code jo.remove(fieldName)}.
   * 
   * @param jo the object containing the value
   * @param fieldName the name of the field
   * @param value the value of the field
   */
  void handle(JSONObject jo, String fieldName, Object value);

  /**
   * The given value is a direct member of an array and can be replaced by
   * assignment to the indexed position ({@code ja.put(index, newValue)}).
   * 
   * The latter can be removed by a call to
   * {@code ja.remove(index)}.
   * 
   * @param ja the array containing the value
   * @param index the index within the array where the value can be found
   * @param key the key of the value
   * @param value the value stored at the specified index
   */
  void handle(JSONArray ja, int index, String key, Object value);

  /**
   * Allows to supervise where the visitor is going within the JSON structure.
   * 
   * @param key object field name or array index usable
   *          against the {@code get*} methods of {@link JSONObject} and
   *          {@link JSONArray}
   */
  default void entering(String key) {
  }

  /**
   * Allows to supervise where the visitor is leaving from within the JSON
   * structure.
   * 
   * @param key object field name or array index usable
   *          against the {@code get*} methods of {@link JSONObject} and
   *          {@link JSONArray}
   */
  default void leaving(String key) {
  }
}
