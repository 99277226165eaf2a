package de.ixmedor.util.json;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.ReadContext;
import com.jayway.jsonpath.TypeRef;
import com.jayway.jsonpath.spi.json.JsonOrgJsonProvider;
import com.jayway.jsonpath.spi.mapper.MappingProvider;

import de.ixmedor.util.collection.Pair;
import de.ixmedor.util.stringing.Stringing;
import de.ixmedor.util.time.DateFormatter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class for manipulating JSON data an easy and fast way.
 * 
 * Some possible uses:
 * <ul>
 * <li>Assignment of new values which doesn't require any further checking of
 * present JSON structures.</li>
 * <li>Removal of a certain value. In case of arrays of values, first array
 * entry with such a value is removed.</li>
 * <li>Easy fetch of a value at a certain path.</li>
 * <li>Cleanup of JSON data and removal of empty objects and/or empty
 * arrays.</li>
 * </ul>
 * 
 */
public class JSONManipulator {

  /*
   * STATIC FIELDS
   */
  private static final Log log_ = LogFactory.getLog(JSONManipulator.class);
  // the delimiters for separating path elements
  private static final String DELIM = "[./]";

  /*
   * INSTANCE FIELDS
   */

  private final JSONObject jsonObject_;
  private Set<Option> jpOptions_ = new HashSet<>();
  private final MappingProvider jpMappingProvider_ = new MappingProvider() {

    /**
     * The default mapping provider doesn't map Strings to dates, so add it!
     */
    @Override
    public <T> T map(Object source, Class<T> targetType,
        Configuration configuration) {
      // null maps to null for every target type.
      if (source == null) {
        return null;
      } else if (targetType == Date.class) {
        if (source instanceof String) {
          try {
            return (T) DateFormatter.oxParse((String) source);
          } catch (ParseException e) {
            // A failed parse is only logged; execution then falls out of the if chain and still
            // throws the UnsupportedOperationException below.
            log_.error("Unparsable date representation: \"" + source + "\".",
                e);
          }
        } else if (source instanceof Long) {
          // Numbers are taken as milliseconds since the epoch, the meaning of the Date(long)
          // constructor.
          return (T) new Date((Long) source);
        } else if (source instanceof Integer) {
          return (T) new Date(((Integer) source).longValue());
        }
        throw new UnsupportedOperationException(
            "Unable to map from type " + source.getClass() + " to a Date.");
      } else if (targetType == String.class) {
        // Any non-null value becomes text through String.valueOf, so a JSONObject comes back as
        // its JSON text.
        return (T) String.valueOf(source);
      } else if (targetType == Object.class) {
        // For an untyped target, any String that oxParse accepts comes back as a Date; every other
        // value, unparsable strings included, is returned unchanged.
        if (source instanceof String) {
          // try the very possible Date...
          try {
            return (T) DateFormatter.oxParse((String) source);
          } catch (ParseException e) {
            // ...and reuse source if the attempt failed
          }
        }
        return (T) source;
      } else {
        throw new UnsupportedOperationException("Mappings to type " + targetType
            + " aren't supported (yet).");
      }
    }

    // Any read asking for a TypeRef fails with this exception.
    @Override
    public <T> T map(Object source, TypeRef<T> targetType,
        Configuration configuration) {
      throw new UnsupportedOperationException(
          "Mappings using TypeRefs aren' supported (yet).");
    }

  };
  private Configuration jpConfiguration_;
  private ReadContext jpReadContext_;
  private boolean makeContainers_;
  final boolean autoStringToJSON_;
  private boolean preventEmptyContainers_;
  private boolean preventSingleElementArrays_;

  /*
   * CONSTRUCTORS
   */
  /**
   * Constructs a <code>JSONManipulator</code> from a JSONObject
   */
  private JSONManipulator(JSONObject jsonObject, Set<Option> jpOptions,
      boolean makeContainers, boolean autoStringToJSON,
      boolean preventEmptyContainers, boolean preventSingleElementArrays) {
    // Held by reference: put and remove change the JSONObject given to
    // Builder.concerning(JSONObject) in place.
    this.jsonObject_ = jsonObject;
    // The Builder's option set is kept by reference, not copied. prepareGetValue and
    // prepareGetPaths add and remove AS_PATH_LIST on it, so a Builder used for several builds
    // shares that state with every instance it built.
    this.jpOptions_ = jpOptions;
    this.makeContainers_ = makeContainers;
    this.autoStringToJSON_ = autoStringToJSON;
    this.preventEmptyContainers_ = preventEmptyContainers;
    this.preventSingleElementArrays_ = preventSingleElementArrays;

    // minimize containers right away
    if (preventEmptyContainers) {
      if (preventSingleElementArrays) {
        JSON.applyContainerMinimization(jsonObject);
      } else {
        JSON.applyEmptyContainerRemoval(jsonObject);
      }
    } else if (preventSingleElementArrays) {
      JSON.applySingleElementExemption(jsonObject);
    }
  }

  /*
   * BUILDER
   */
  public static class Builder {

    private JSONObject jsonObject_;
    private boolean makeContainers_ = true;
    private boolean autoStringToJSON_ = false;
    private boolean preventEmptyContainers_;
    private boolean preventSingleElementArrays_;
    private Set<Option> jpOptions_ = new HashSet<>();

    private Builder() {
      // that's for the JsonPath library
      jpOptions_.add(Option.DEFAULT_PATH_LEAF_TO_NULL);
      // Together with DEFAULT_PATH_LEAF_TO_NULL, a missing path reads as null instead of throwing;
      // contains(String) and get(String, ValueChecker) rely on that null. throwWhenMissingLeaf
      // removes both.
      jpOptions_.add(Option.SUPPRESS_EXCEPTIONS);
    }

    /**
     * Define the JSON object to work concerning.
     * 
     * @param jsonText textual presentation of a <code>JSONObject</code>
     * @return this instance for option chaining
     */
    public Builder concerning(String jsonText) {
      // A null text keeps the previous object; text that isn't a JSON object makes the JSONObject
      // constructor throw.
      if (jsonText != null) {
        this.jsonObject_ = new JSONObject(jsonText);
      }
      return this;
    }

    /**
     * Define the JSON object to work concerning.
     * 
     * @param jsonObject <code>JSONObject</code>
     * @return this instance for method chaining
     */
    public Builder concerning(JSONObject jsonObject) {
      this.jsonObject_ = jsonObject;
      return this;
    }

    /**
     * Suppress the creation of arrays or objects as possible parent elements on
     * write access to a JSON structure. On default missing levels will be
     * filled in.
     * 
     * @return this instance for option chaining
     */
    public Builder noMakeContainers() {
      this.makeContainers_ = false;
      return this;
    }

    /**
     * Enable automatic conversion of Strings to JSON structures on write
     * access.
     * 
     * @return this instance for method chaining
     */
    public Builder autoStringToJSON() {
      this.autoStringToJSON_ = true;
      return this;
    }

    /**
     * Convenience method for calling
     * <code>preventEmptyContainers().preventSingleElementArrays()</code>.
     * 
     * @see {@link #preventEmptyContainers}
     * @see {@link #preventSingleElementArrays}
     * @return this <code>Builder</code> instance for method chaining
     */
    public Builder minimizeContainers() {
      this.preventSingleElementArrays_ = true;
      this.preventEmptyContainers_ = true;
      return this;
    }

    /**
     * Forces removal of all empty objects and arrays from a JSON structure.
     * <br>
     * Base for the removal checks are not only empty containers but also
     * containers solely containing empty containers or JSON values mapping to
     * <code>org.json.JSONObject.NULL</code>.
     * 
     * @return this <code>Builder</code> instance for method chaining
     * 
     * @see {@link #preventSingleElementArrays()}
     */
    public Builder preventEmptyContainers() {
      this.preventEmptyContainers_ = true;
      return this;
    }

    /**
     * Prevents arrays of only a single element by replacing such arrays right
     * away with that single element they hold. Empty arrays are not touched,
     * but might be removed when using
     * {@link #preventEmptyContainers()}.
     * 
     * If used concurrently with {@link #preventEmptyContainers()} a value
     * aren't touched at all if it's a member of a removed array.
     * 
     * @return this <code>Builder</code> instance for method chaining
     */
    public Builder preventSingleElementArrays() {
      this.preventSingleElementArrays_ = true;
      return this;
    }

    /**
     * Adds the JsonPath option for reading path lists instead of plain values.
     * 
     * @return this instance for option chaining
     */
    public Builder paths() {
      jpOptions_.add(Option.AS_PATH_LIST);
      return this;
    }

    /**
     * By calling this method, non existing values at a specified level alone
     * will cause exceptions when calling {@link #get(String, ValueChecker)} or
     * {@link #getPaths(String)}.
     * 
     * @return this instance for method chaining
     */
    public Builder throwWhenMissingLeaf() {
      jpOptions_.remove(Option.DEFAULT_PATH_LEAF_TO_NULL);
      jpOptions_.remove(Option.SUPPRESS_EXCEPTIONS);
      return this;
    }

    /**
     * Build the actual <code>JSONManipulator</code> instance.
     * 
     * @return the actual <code>JSONManipulator</code> instance, never
     *         <code>null</code>
     */
    public JSONManipulator build() {
      // A missing JSON object is replaced by a new empty one, so an instance from build never
      // works on null.
      return new JSONManipulator(//
          jsonObject_ != null ? jsonObject_ : new JSONObject(), //
          jpOptions_, //
          makeContainers_, //
          autoStringToJSON_, //
          preventEmptyContainers_, //
          preventSingleElementArrays_ //
      );
    }

  }

  /**
   * Create a configuration builder for an <code>JSONManipulator</code>
   * instance.
   * 
   * @return configuration builder for an <code>JSONManipulator</code> instance
   */
  public static Builder builder() {
    return new Builder();
  }

  /*
   * ACCESS METHODS
   */

  /**
   * Prepares the data structures necessary for get access.
   */
  private void prepareGetting() {
    // Both are built lazily and cached. Writes reset only the read context, since the options stay
    // the same and the configuration can be reused.
    if (jpConfiguration_ == null) {
      this.jpConfiguration_ = Configuration.builder()//
          .jsonProvider(new JsonOrgJsonProvider()) //
          .mappingProvider(jpMappingProvider_) //
          .options(jpOptions_) //
          .build();
    }
    if (jpReadContext_ == null) {
      this.jpReadContext_ = JsonPath.using(jpConfiguration_)
          .parse(jsonObject_);
    }

  }

  /**
   * Prepares data structures for reading actual values.
   */
  private void prepareGetValue() {
    // AS_PATH_LIST is fixed into the Configuration when it is built. Switching between value reads
    // and path reads therefore discards both configuration and read context, and alternating get
    // and getPaths rebuilds them each time.
    if (jpOptions_.contains(Option.AS_PATH_LIST)) {
      // bring set to the state expected for reading values
      jpOptions_.remove(Option.AS_PATH_LIST);
      // clean up for re-instantiation
      jpConfiguration_ = null;
      jpReadContext_ = null;
    }
    prepareGetting();
  }

  /**
   * Switch to access mode for matching paths.
   */
  private void prepareGetPaths() {
    if (!jpOptions_.contains(Option.AS_PATH_LIST)) {
      // bring set to the state expected for matching paths
      jpOptions_.add(Option.AS_PATH_LIST);
      // clean up for re-instantiation
      jpConfiguration_ = null;
      jpReadContext_ = null;
    }
    prepareGetting();
  }

  /**
   * Tests for the existence of a value at the specified position. TODO: Add a
   * contains-method based on jayway's path/predicate functionality.
   * 
   * For a test against a certain value, use
   * {@link #contains(String, ValueChecker)}.
   * 
   * @param path
   * @return <code>true</code> if the specified path yielded a non <code>null
   *         </code> value, <code>false</code> otherwise
   */
  public boolean contains(String path) {
    // After throwWhenMissingLeaf, a missing path may throw instead of giving false.
    return get(path) != null;
  }

  /**
   * Tests for the existence of a value satisfying the given checker at the
   * specified path. If the path yields an array, its elements are checked
   * step-by-step against the checker.
   * 
   * @param path
   * @param vc checks the found values
   * @return <code>true</code> if the path yielded a non <code>null</code>
   *         value matching the checker, <code>false</code> otherwise
   */
  public boolean contains(String path, ValueChecker vc) {
    return get(path, vc) != null;
  }

  /**
   * Make an adult out of a path. Which is appended names and indexes by a dot!
   * 
   * @param path
   * @return a String usable as a path in {@link JsonPath#read}
   */
  private static String preparePathForReadAccess(String path) {
    // Splits on '.' or '/' and joins with '.', wrapping elements that contain a space or tab in
    // ['...'] unless they already start with "['". Example: "a/b c.d" becomes "a.['b c'].d".
    // Splitting comes first, so a key containing '.' or '/' can't be addressed even in brackets.
    final String[] pes = path.split(DELIM);
    final StringBuilder b = new StringBuilder();
    for (int i = 0; i < pes.length; i++) {
      if (i > 0) {
        b.append(".");
      }
      if (!pes[i].startsWith("['") //
          && (pes[i].indexOf(' ') > -1 || pes[i].indexOf('\t') > -1)) {
        b.append("['").append(pes[i]).append("']");
      } else {
        b.append(pes[i]);
      }
    }
    return b.toString();
  }

  /**
   * Get the value at the specified path.
   * 
   * @param path
   * @return the value or <code>null</code> if the specified path doesn't lead
   *         to a value
   */
  public Object get(String path) {
    prepareGetValue();

    path = preparePathForReadAccess(path);
    return jpReadContext_.read(path);
  }

  /**
   * Get a value at a specified path which satisfies a value checker.
   * 
   * @param path
   * @param vc
   * @return the found value or <code>null</code> if there isn't any
   *         corresponding value at the path
   */
  public Object get(String path, ValueChecker vc) {
    // The whole value is tried first, so a checker matching the array itself returns the array.
    // Otherwise its elements are tried in order and the first match wins; only one array level is
    // searched. vc must not be null whenever the path yields a value.
    Object o = get(path);
    if (o != null) {
      if (vc.isTheOne(o)) {
        return o;
      } else if (o instanceof JSONArray) {
        JSONArray ja = (JSONArray) o;
        for (int i = 0; i < ja.length(); i++) {
          if ((o = ja.get(i)) != null && vc.isTheOne(o)) {
            return o;
          }
        }
      }
    }
    return null;
  }

  private static List<String> pathsToList(JSONArray ja) {
    // null or an empty result gives an unmodifiable empty list; otherwise the list is a fresh
    // ArrayList.
    if (ja == null || ja.length() == 0) {
      return Collections.emptyList();
    } else {
      List<String> paths = new ArrayList<>(ja.length());
      for (int i = 0; i < ja.length(); i++) {
        String p = (String) ja.get(i);
        // Turns JsonPath's bracket notation into this class's dot notation. "$['a']['b'][0]" loses
        // every "']" to give "$['a['b[0]", each "['" becomes "." to give "$.a.b[0]", and
        // substring(2) drops "$." to leave "a.b[0]".
        p = p.replaceAll("'\\]", "").replaceAll("\\['", ".").substring(2);
        paths.add(p);
      }
      return paths;
    }
  }

  /**
   * Search for values at the specified path and return their paths.
   * 
   * @return
   */
  public List<String> getPaths(String path) {
    prepareGetPaths();
    path = preparePathForReadAccess(path);
    return pathsToList((JSONArray) jpReadContext_.read(path));
  }

  public JSONObject getJSONObject() {
    return jsonObject_;
  }

  /*
   * SETTER METHODS
   */
  // an array name followed by one or more indexes, e.g. "name[0][1]"
  private static final Pattern pArrayNameAndIndexes = Pattern
      .compile("(\\w+)((\\[(\\d+)\\])+)");
  private static final Pattern pNumber = Pattern.compile("\\d+");

  /**
   * Get the name of an embedded array and its index sequence.
   * 
   * @param e path element to be checked
   * @return a <code>Pair</code> of the name and the index sequence on match.
   *         <code>null</code> otherwise
   */
  private static Pair<String, List<Integer>> arrayNameAndIndexes(String e) {
    Matcher m = pArrayNameAndIndexes.matcher(e);
    if (m.matches()) {
      final List<Integer> indexes = new LinkedList<>();
      final Pair<String, List<Integer>> result = new Pair<>(m.group(1),
          indexes);
      // group(2) holds the bracket run, e.g. "[0][1]" for "name[0][1]", and each digit run becomes
      // an index, giving ("name", [0, 1]). A digit run beyond int range makes Integer.valueOf
      // throw NumberFormatException.
      m = pNumber.matcher(m.group(2));
      while (m.find()) {
        indexes.add(Integer.valueOf(m.group(0)));
      }
      return result;
    } else {
      return null;
    }
  }

  /**
   * Creates a new array containing all given elements. When using list of
   * array directly as the parameter, don't confuse Java with the array syntax
   * as well!
   * 
   * @param values to be put into the new array
   * @return
   */
  private static JSONArray createArrayWithValues(Object... values) {
    final JSONArray arr = new JSONArray();
    for (Object v : values) {
      arr.put(v);
    }
    return arr;
  }

  /**
   * Compares two objects for equality on different possible representations.
   * Unlike {@link Object#equals}, numbers match across Integer, Long and
   * Double representations, and JSON objects or arrays of the same class are
   * compared by their text.
   * 
   * @param a
   * @param b
   * @return
   */
  private static boolean areEqual(Object a, Object b) {
    // Numbers match across Integer, Long and Double by widening: areEqual(2L, 2) and areEqual(2.0,
    // 2) are true, areEqual(2.5, 2) is false. Other number types such as Float or BigDecimal match
    // only within their own class through equals. JSON objects or arrays of the same class match
    // when their texts are equal.
    if (a == null) {
      return b == null;
    } else if (a.equals(b)) {
      return true;
    } else if (b == null) {
      return false;
    } else if (a.getClass() == b.getClass()) {
      if (a instanceof JSONObject || a instanceof JSONArray) {
        // just make string copies!
        return a.toString().equals(b.toString());
      }
    } else if (a instanceof Number && b instanceof Number) {
      // TODO maybe add support for more types
      if (a instanceof Double) {
        if (b instanceof Integer) {
          // Double.equals compares exact values, so -0.0 doesn't match 0.
          return a.equals(Double.valueOf((Integer) b));
        } else if (b instanceof Long) {
          return a.equals(Double.valueOf((Long) b));
        }
      } else if (a instanceof Long) {
        if (b instanceof Double) {
          return b.equals(Double.valueOf((Long) a));
        } else if (b instanceof Integer) {
          return a.equals(((Integer) b).longValue());
        }
      } else if (a instanceof Integer) {
        if (b instanceof Long) {
          return b.equals(((Integer) a).longValue());
        } else if (b instanceof Double) {
          return b.equals(Double.valueOf(((Integer) a).doubleValue()));
        }
      }
    }
    return false;
  }

  /**
   * Place a value in a JSON structure at the position defined by the given
   * path.
   * 
   * @param container the current JSON object in which to put the value
   * @param elements an iterator over the element names leading to the section
   *          the value is to be put in
   * @param value the value to stuff in there
   * @param add when <code>true</code>, starts an existing object if needed and
   *          adds the value in it, otherwise simply overwrites any
   *          previous stuff
   * @return any value previously located at the specified position
   * @throws UnallowedJSONManipulationException in case this
   *           <code>JSONManipulator</code> isn't allowed to create missing
   *           containers
   */
  private Object put(JSONObject container, Iterator<String> elements,
      Object value, boolean add) throws UnallowedJSONManipulationException {
    final String e = elements.next();
    // Only a name of word characters followed by bracketed digits counts as array access.
    // "my-key[0]" doesn't match and is used as a plain key, brackets included.
    final Pair<String, List<Integer>> nx = arrayNameAndIndexes(e);

    if (nx != null) {
      // we deal with arrays here
      final Iterator<Integer> itX = nx.u_.iterator();
      // The first index is read before the loop. Each pass descends at the current index and then
      // reads the next, so the last index is left for the final step. For "a[1][2]" the loop
      // enters a[1] and index 2 remains for the leaf.
      int index = itX.next();

      // first array level is special, because it can be missing
      Object o = container.opt(nx.t_);
      JSONArray ja;
      if (o instanceof JSONArray) {
        ja = (JSONArray) o;
      } else if (makeContainers_) {
        // we've got permissions to create the array
        container.put(nx.t_,
            ja = o != null ? createArrayWithValues(o) : new JSONArray());
      } else {
        throw new UnallowedJSONManipulationException(
            "Not allowed to create missing array value of \"" + e + "\".");
      }

      // navigate through possible nested arrays
      while (itX.hasNext()) {
        o = ja.opt(index);
        if (o instanceof JSONArray) {
          ja = (JSONArray) o;
        } else if (makeContainers_) {
          // we've got permissions to create the array
          ja.put(index, ja = o != null ? createArrayWithValues(o)
              : new JSONArray());
        } else {
          throw new UnallowedJSONManipulationException(
              "Not allowed to create missing array value of \"" + e + "\".");
        }

        index = itX.next();
      }

      if (elements.hasNext()) {
        // go on!
        o = index < ja.length() ? ja.get(index) : null;
        JSONObject jo;
        if (o instanceof JSONObject) {
          jo = (JSONObject) o;
        } else if (makeContainers_) {
          // A non-object value at this index is replaced by an empty object and is lost.
          ja.put(index, jo = new JSONObject());
        } else {
          throw new UnallowedJSONManipulationException(
              "Not allowed to create missing object \"" + e + "\".");
        }
        return put(jo, elements, value, add);
      } else {
        // end of line
        final Object given = ja.opt(index);
        // With add, an existing array gets value appended, and any other existing value, an object
        // included, becomes the two-element array [given, value]; null is returned then even
        // though something was there. Without add, value overwrites and the previous value, or
        // null, is returned.
        if (given != null && add) {
          if (given instanceof JSONArray) {
            ((JSONArray) given).put(value);
          } else {
            ja.put(index, createArrayWithValues(given, value));
          }
          return null;
        } else {
          ja.put(index, value);
          return given;
        }
      }
    } else {
      // non-array value (or array itself so far)
      if (elements.hasNext()) {
        // when there are more elements, we need a real JSONObject
        Object o = container.opt(e);
        JSONObject jo;
        if (o instanceof JSONObject) {
          jo = (JSONObject) o;
        } else if (makeContainers_) {
          // we are allowed have containers get created wherever necessary
          container.put(e, jo = new JSONObject());
        } else {
          throw new UnallowedJSONManipulationException(
              "Not allowed to create missing object \"" + e + "\".");
        }
        return put(jo, elements, value, add);
      } else {
        // Time to actually put in the value, once and for all!
        final Object given = container.opt(e);
        // Same add rules as for an array slot at the end of the array branch.
        if (given != null && add) {
          if (given instanceof JSONArray) {
            ((JSONArray) given).put(value);
          } else {
            container.put(e, createArrayWithValues(given, value));
          }
          return null;
        } else {
          container.put(e, value);
          return given;
        }
      }
    }
  }

  /**
   * Place a value in a JSON structure at the position defined by the given
   * path. There's a minor option, if existing arrays are to be added to or if
   * a new array is to be started. As one can see the lowest level is
   * specified, that is all.
   * 
   * @param path define the position in ECMAScript notation; note that here
   *          isn't the place to deal with wildcards!
   * @param value the value to stuff in there
   * @param add when <code>true</code>, starts an existing object if needed and
   *          adds the value in it, otherwise simply overwrites any
   *          previous stuff
   * @return any value previously located at the specified position
   * @throws UnallowedJSONManipulationException
   */
  private Object put(String path, Object value, boolean add)
      throws UnallowedJSONManipulationException {

    // A String starting with a double quote only loses its quotes and is never turned into JSON,
    // so JSON-like text can still be stored as a plain String with autoStringToJSON on.
    if (value instanceof String) {
      // we treat Strings in a special way
      if (((String) value).startsWith("\"")) {
        // surrounding quotes are trimmed once
        value = Stringing.trimQuotesOnce((String) value);
        // and then we're done!
      } else if (autoStringToJSON_) {
        // guess what really could count as JSON
        value = JSON.jsonify((String) value, 0);
      }
    }

    // '.' and '/' both separate elements, so "a/b[0]" and "a.b[0]" address the same place.
    final Object old = put(jsonObject_,
        Arrays.asList(path.split(DELIM)).iterator(), value, add);

    // clean up the whole structure
    if (preventEmptyContainers_) {
      if (preventSingleElementArrays_) {
        JSON.applyContainerMinimization(jsonObject_);
      } else {
        JSON.applyEmptyContainerRemoval(jsonObject_);
      }
    } else if (preventSingleElementArrays_) {
      JSON.applySingleElementExemption(jsonObject_);
    }

    // clean up for re-instantiation
    jpReadContext_ = null;

    return old;
  }

  /**
   * Place a value in a JSON structure at the position defined by the given
   * path. There's a minor option, if existing arrays are to be added to or if
   * a new array is to be started. As one can see the lowest level is
   * specified, that is all.
   * 
   * @param path define the position in ECMAScript notation; note that here
   *          isn't the place to deal with wildcards!
   * @param value the value to stuff in there
   * @return any value previously located at the specified position
   */
  public Object put(String path, Object value)
      throws UnallowedJSONManipulationException {
    // null or JSONObject.NULL removes whatever sits at the path instead of storing it, returns the
    // removed value, and skips the string handling and the whole-structure cleanup that storing
    // does.
    if (value == null || value == JSONObject.NULL) {
      return remove(path, (ValueChecker) null);
    } else {
      return put(path, value, false);
    }
  }

  /**
   * Add a value in a JSON structure at the position defined by the given path.
   * If there is already existing value then this is added (added in a way...).
   * 
   * If the element at the specified path isn't an array, but an object of any
   * other kind, it is converted into an array with the extisting value set as
   * its first array element.
   * 
   * @param path define the position in ECMAScript notation; note that here
   *          isn't the place to deal with wildcards!
   * @param value the value to stuff in there
   * @throws UnallowedJSONManipulationException
   */
  public void add(String path, Object value)
      throws UnallowedJSONManipulationException {
    put(path, value, true);
  }

  /*
   * REMOVAL METHODS
   */

  /**
   * Process all elements in the array and remove the first one matching the
   * given value checker.
   * 
   * @param ja the <code>JSONArray</code> the ckecks are applied to
   * @param vc the given value checker
   * @return the removed value or <code>null</code>if such a value doesn't
   *         exist
   */
  private static Object removeValueFromArray(JSONArray ja, ValueChecker vc) {
    // Only the first match is removed; later duplicates stay.
    for (int i = 0; i < ja.length(); i++) {
      if (vc.isTheOne(ja.get(i))) {
        return ja.remove(i);
      }
    }
    return null;
  }

  /**
   * Remove a value from a JSON structure at the position defined by the given
   * path.
   * 
   * @param container the current JSON array higher up the hierachy
   * @param indexes an iterator over the array indexes still to be processed
   * @param elements an iterator over the element names still to be processed
   *          leading to the section the value is to be removed from
   * @param vc selects the value to be removed; could be <code>null</code>
   * @return any value previously located at the specified position
   */
  private Object remove(JSONArray container, Iterator<Integer> indexes,
      Iterator<String> elements, ValueChecker vc) {

    // At least one index is always present, as the pattern requires one bracketed number.
    final int index = indexes.next();

    // are there still nested arrays to be removed?
    if (indexes.hasNext()) {
      // strict nesting is assumed
      final JSONArray nested = container.optJSONArray(index);
      // A non-array at an intermediate index ends the search with null; removal never creates
      // containers.
      if (nested != null) {
        final Object previous = remove(nested, indexes, elements, vc);
        if (previous != null) {
          // Pruning only follows a successful removal. A one-element array collapses to its
          // element before emptiness is tested. JSONArray.remove shifts later elements down one
          // index.
          if (nested.length() == 1 && preventSingleElementArrays_) {
            container.put(index, nested.get(0));
          } else if (nested.length() == 0 && preventEmptyContainers_) {
            container.remove(index);
          }
          return previous;
        }
      }
    } else {
      // all nested arrays have been dealt with, and containers fetched
      if (elements.hasNext()) {
        // go on looking for a JSONObject to be removed!
        final JSONObject jo = container.optJSONObject(index);
        if (jo != null) {
          final Object previous = remove(jo, elements, vc);
          if (previous != null) {
            if (jo.length() == 0 && preventEmptyContainers_) {
              container.remove(index);
            }
            return previous;
          }
        }
      } else {
        // finally at the end of the road!
        final Object given = container.opt(index);
        // Without a checker, whatever sits at the index is removed and returned. When the checker
        // rejects the value itself but it is an array, one matching element is removed from that
        // array instead.
        if (vc == null || vc.isTheOne(given)) {
          container.remove(index);
          return given;
        } else if (given instanceof JSONArray) {
          // just go looking for what to remove within that one array... 
          final JSONArray ga = (JSONArray) given;
          final Object previous = removeValueFromArray(ga, vc);
          if (previous != null) {
            if (ga.length() == 1 && preventSingleElementArrays_) {
              container.put(index, ga.get(0));
            } else if (ga.length() == 0 && preventEmptyContainers_) {
              container.remove(index);
            }
            return previous;
          }
        }
      }
    }

    return null;
  }

  /**
   * Remove a value from a JSON structure at the position defined by the given
   * path.
   * 
   * @param container the current JSON object in which to start looking for the
   *          given path
   * @param elements an iterator over the element names leading to the value
   *          to be removed
   * @param vc selects the value to be removed; could be <code>null</code>
   * @return any value previously located at the specified position
   */
  private Object remove(JSONObject container, Iterator<String> elements,
      ValueChecker vc) {

    final String elem = elements.next();
    final Pair<String, List<Integer>> ani = arrayNameAndIndexes(elem);

    if (ani != null) {
      final JSONArray ja = container.optJSONArray(ani.t_);
      if (ja != null) {
        final Object previous = remove(ja, ani.u_.iterator(), elements, vc);
        if (previous != null) {
          if (ja.length() == 1 && preventSingleElementArrays_) {
            container.put(ani.t_, ja.get(0));
          } else if (ja.length() == 0 && preventEmptyContainers_) {
            container.remove(ani.t_);
          }
          return previous;
        }
      }
    } else if (elements.hasNext()) {
      final JSONObject jo = container.optJSONObject(elem);
      if (jo != null) {
        // didn't find the exact element yet, so keep looking by iteration!
        final Object previous = remove(jo, elements, vc);
        // Objects are only dropped when empty; unlike arrays they are never collapsed to a single
        // member. previous is returned even when null, ending the search here.
        if (previous != null && jo.length() == 0 && preventEmptyContainers_) {
          container.remove(elem);
        }
        return previous;
      }
    } else {
      // finally at the value to be removed (or the array holding it)
      final Object given = container.opt(elem);
      // The checker sees the value even when the key is absent, so it must accept null. A checker
      // matching the whole value removes the entire entry: removing [1,2] by value from "a":[1,2]
      // drops key "a", not its elements.
      if (vc == null || vc.isTheOne(given)) {
        container.remove(elem);
        return given;
      } else if (given instanceof JSONArray) {
        // just go looking for what to remove within that one array... 
        final JSONArray ga = (JSONArray) given;
        final Object previous = removeValueFromArray(ga, vc);
        if (previous != null) {
          if (ga.length() == 1 && preventSingleElementArrays_) {
            container.put(elem, ga.get(0));
          } else if (ga.length() == 0 && preventEmptyContainers_) {
            container.remove(elem);
          }
          return previous;
        }
      }
    }

    return null;
  }

  /**
   * Remove a value from a JSON structure at the position defined by the given
   * path.
   * 
   * @param path define the position in ECMAScript notation; note that here
   *          isn't the place to deal with wildcards!
   * @param vc selects the value to be removed; could be <code>null</code>
   * @return any value previously located at the specified position
   */
  public Object remove(String path, ValueChecker vc) {
    final Object previous = remove(jsonObject_,
        Arrays.asList(path.split(DELIM)).iterator(), vc);

    // clean up for re-instantiation
    jpReadContext_ = null;

    return previous;
  }

  /**
   * Remove a value from a JSON structure at the position defined by the given
   * path.
   * 
   * @param path define the position in ECMAScript notation; note that here
   *          isn't the place to deal with wildcards!
   * @param value the value to be removed; could be <code>null</code>
   * @return any value previously located at the specified position
   */
  public Object remove(String path, Object value) {
    // A null value gives no checker, so whatever is at the path is removed.
    return remove(path,
        value != null ? v -> areEqual(v, value) : (ValueChecker) null);
  }

  /**
   * Remove a value from a JSON structure at the position defined by the given
   * path.
   * 
   * @param path define the position in ECMAScript notation; note that here
   *          isn't the place to deal with wildcards!
   * @return any value previously located at the specified position
   */
  public Object remove(String path) {
    return remove(path, (ValueChecker) null);
  }

  /*
   * MISCELLANOUS
   */
  /**
   * Like {@link JSONObject#length()}.
   * 
   * @return whether the underlying structure contains anything
   */
  public boolean isEmpty() {
    return jsonObject_ == null || jsonObject_.length() == 0;
  }

  /**
   * Like {@link JSONObject#length()}.
   * 
   * @return the number of top-level elements in the underlying structure
   */
  public int size() {
    return jsonObject_ == null ? 0 : jsonObject_.length();
  }

  /*
   * EXPORT
   */

  /**
   * Calls {@link JSONObject#toString()} on the underlying structure.
   * 
   * @return the JSON structure as a text
   */
  @Override
  public String toString() {
    return jsonObject_ != null ? jsonObject_.toString() : null;
  }

}
