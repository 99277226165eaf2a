/*
 * Static helpers over org.json trees. They convert JSON to and from XML using a "rappr" wrapper
 * element and an array-marker key, turn string values into typed values, and drop or skip keys
 * judged transient. Further helpers flatten, combine, sort, compare and copy trees, and run
 * visitor, key-mapper and container-pruning passes. Most tree operations mutate the passed object
 * or array in place and return that same instance. Recursion pairs an object variant with an array
 * variant that call each other. The XML readers only unwrap an array correctly when given the
 * marker the writer used.
 */
package de.ixmedor.util.json;

import de.ixmedor.util.collection.KeyMapper;
import de.ixmedor.util.types.TypeAdapter;

import java.io.CharArrayWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONWriter;
import org.json.XML;

public abstract class JSON {
	
	/**
	 * @see #toXML(JSONArray, String)
	 * @see #fromXML(String, String)
	 */
	final public static String DEFAULT_ARRAYMARKER = "jsa_";
	
	/**
	 * XML.toString writes each element of an array as a repeated element named after its key. An
	 * object with several keys, or one key holding an array of two or more elements, would
	 * therefore give several top-level elements, so it is wrapped under "rappr" to get a single
	 * root. For example, {"a":1,"b":2} becomes <rappr><a>1</a><b>2</b></rappr>. fromXML strips
	 * that wrapper again.
	 */
	public static String toXML(JSONObject jo) throws JSONException {
		if (jo.length() > 1)
			jo = new JSONObject().put("rappr",jo);
		else if (jo.length() == 1) {
			// length() is exactly 1 here, so getNames returns one name and index 0 exists.
			JSONArray ja = jo.optJSONArray( JSONObject.getNames(jo)[0] );
			if (ja != null && ja.length() > 1)
				jo = new JSONObject().put("rappr",jo);
		}
		return XML.toString(jo);
	}
	
	/**
	 * A bare array has no element name, so it is placed under the marker key and then wrapped in
	 * "rappr". fromXML with the same marker finds it there and returns the array instead of the
	 * surrounding object.
	 */
	public static String toXML(JSONArray ja, String arrayMarker) throws JSONException {
		JSONObject jo = new JSONObject().put(arrayMarker,ja);
		jo = new JSONObject().put("rappr",jo);
		return XML.toString(jo);
	}
	
	/**
	 * Use {@link #DEFAULT_ARRAYMARKER} if you don't have a specific array marker.
	 * @param ja
	 * @return
	 * @throws JSONException
	 */
	public static String toXML(JSONArray ja) throws JSONException {
		return toXML(ja,DEFAULT_ARRAYMARKER);
	}
	
	public static String toXML(String txt, String arrayMarker) throws JSONException {
		// The text is tried as an object first. Any JSONException from that attempt is discarded
		// and the text is parsed as an array, whose own JSONException propagates to the caller.
		try {
			return toXML(new JSONObject(txt));
		} catch (JSONException jsone) {}// Assume "not an Object"
		return toXML(new JSONArray(txt),arrayMarker);
	}
	
	/**
	 * Null gives null and empty gives "". Otherwise only the first character picks the parser,
	 * with no trimming, so leading whitespace or any other start ends in the JSONException below.
	 */
	public static String toXML(String txt) throws JSONException {
		if (txt == null)
			return null;
		if (txt.isEmpty())
			return "";
		
		switch (txt.charAt(0)) {
			case '{' : return toXML(new JSONObject(txt));
			case '[' : return toXML(new JSONArray(txt),DEFAULT_ARRAYMARKER);
		}
		throw new JSONException("Not in JSON format: "+txt);
	}
	
	/**
	 * Parses the XML, removes a "rappr" wrapper if present, then returns the marker key's value as
	 * text if it is an array or object. In every other case, including a marker holding a single
	 * primitive, the whole unwrapped object is serialized.
	 */
	public static String fromXML(String xml, String attribute) throws JSONException {
		JSONObject jo = XML.toJSONObject(xml);
		if (jo.has("rappr"))
			jo = jo.getJSONObject("rappr");
		if (jo.has(attribute)) {
			JSONArray ja = jo.optJSONArray(attribute);
			if (ja != null)
				return ja.toString();
			JSONObject js = jo.optJSONObject(attribute);
			if (js != null)
				return js.toString();
		}
		return jo.toString();
	}
	
	/**
	 * Use {@link #DEFAULT_ARRAYMARKER} if you don't have a specific array marker,
	 * which must correspond the the marker used in {@link #toXML(JSONArray, String)}
	 * or {@link #toXML(String, String)}.
	 * @param xml
	 * @return
	 * @throws JSONException
	 */
	public static String fromXML(String xml) throws JSONException {
		return fromXML(xml, DEFAULT_ARRAYMARKER);
	}
	
	/**
	 * @see #fromXML(String)
	 * @see #toXML(String)
	 * @param xml
	 * @return
	 * @throws JSONException
	 */
	public static Object objectFromXML(String xml, String attribute) throws JSONException {
		// Follows the same unwrapping steps as fromXML(String, String) but returns the JSONArray
		// or JSONObject itself rather than its text.
		JSONObject jo = XML.toJSONObject(xml);
		if (jo.has("rappr"))
			jo = jo.getJSONObject("rappr");
		if (jo.has(attribute)) {
			JSONArray ja = jo.optJSONArray(attribute);
			if (ja != null)
				return ja;
			JSONObject js = jo.optJSONObject(attribute);
			if (js != null)
				return js;
		}
		return jo;
	}

	
	/**
	 * Use {@link #DEFAULT_ARRAYMARKER} if you don't have a specific array marker,
	 * which must correspond the the marker used in {@link #toXML(JSONArray, String)}
	 * or {@link #toXML(String, String)}.
	 * @see #fromXML(String)
	 * @see #toXML(String)
	 * @param xml
	 * @return
	 * @throws JSONException
	 */
	public static Object objectFromXML(String xml) throws JSONException {
		return objectFromXML(xml,DEFAULT_ARRAYMARKER);
	}
	
	/**
	 * Returns JSONObject or JSONArray
	 * @param s
	 * @return null if string is null or empty
	 * @throws JSONException
	 * @deprecated
	 */
	@Deprecated
	public static Object asObject(String s) throws JSONException {
		if (s == null)
			return null;
		
		// Trimming happens before the null-or-empty test, so whitespace-only input also gives
		// null. Any text not starting with '{' goes to the array parser and throws if it is not an
		// array.
		s = s.trim();
		if (s.isEmpty())
			return null;
		
		if (s.charAt(0) == '{')
			return new JSONObject(s);
		
		return new JSONArray(s);
	}
	
	/**
	 * jsonify uses all three with matches(), so each must cover the whole string.
	 * reZeroHeadedDigits_ matches a '0' followed by a digit, such as "007" or "01.5", which stay
	 * strings to keep their leading zero. "0.5" does not match because a dot follows the zero.
	 */
	private final static Pattern
		reNumInteger_ = Pattern.compile("\\d+"),
		reNumFloatingPoint_ = Pattern.compile("\\d+\\.\\d+"),
		reZeroHeadedDigits_ = Pattern.compile("0\\d(.+)?");
	
	/**
	 * The checks run in order: JSON container, boolean, leading-zero string, integer, decimal, and
	 * otherwise the unchanged string. "42" gives Integer 42 and "3000000000" gives Long.
	 * "99999999999999999999" overflows Long and falls through to the string, and "-5" or "1e3"
	 * stay strings because the patterns allow only digits and one dot. Text starting with '{' or
	 * '[' that fails to parse is returned unchanged via the catch. Parsed containers are only
	 * processed further while subLevels > 0.
	 */
	static Object jsonify(String value, int subLevels) {
		try {
			if (value.startsWith("{"))
				return subLevels > 0 ? jsonifyValuesIn(new JSONObject(value),subLevels-1) : new JSONObject(value);
			if (value.startsWith("["))
				return subLevels > 0 ? jsonifyValuesIn(new JSONArray(value),subLevels-1) : new JSONArray(value);
			if ("true".equals(value))
				return Boolean.TRUE;
			if ("false".equals(value))
				return Boolean.FALSE;
			if (reZeroHeadedDigits_.matcher(value).matches())
				return value;
			
			if (reNumInteger_.matcher(value).matches()) {
				try {
					Long lo = Long.valueOf(value);
					return lo > Integer.MAX_VALUE ? (Object) lo : Integer.valueOf(lo.intValue());
				} catch (NumberFormatException nfe) {}
			}
			
			if (reNumFloatingPoint_.matcher(value).matches()) {
				try {
					return new Double(value);
				} catch (NumberFormatException nfe) {}
			}
			
			return value;
		} catch (JSONException jsone) {
			return value;
		}
	}

	/**
	 * String values are converted in place. Nested containers are only descended into while
	 * subLevels > 0, and strings receive subLevels-1, so with subLevels 0 a string holding JSON is
	 * parsed but its content is left as is. jsonify returns the same String instance when nothing
	 * changes, so the identity test skips needless puts. getNames gives null for an empty object.
	 */
	public static JSONObject jsonifyValuesIn(JSONObject jo, int subLevels) {
		String[] names = JSONObject.getNames(jo);
		if (names != null) {
			for (String name : names) {
				Object value = jo.opt(name);
				if (value instanceof String) {
					Object o = jsonify((String)value,subLevels-1);
					if (o != value) {
						jo.put(name,o);
					}
				}
				else if (value instanceof JSONObject && subLevels > 0)
					jsonifyValuesIn((JSONObject)value,subLevels-1);
				else if (value instanceof JSONArray && subLevels > 0)
					jsonifyValuesIn((JSONArray)value,subLevels-1);
			}
		}
		return jo;
	}

	/**
	 * The array counterpart: elements are replaced at their own index, so length and order are
	 * unchanged.
	 */
	public static JSONArray jsonifyValuesIn(JSONArray ja, int subLevels) {
		for (int i = 0 ; i < ja.length() ; i++) {
			Object value = ja.get(i);
			if (value instanceof String) {
				Object o = jsonify((String)value,subLevels-1);
				if (o != value) {
					ja.put(i,o);
				}
			}
			else if (value instanceof JSONObject && subLevels > 0)
				jsonifyValuesIn((JSONObject)value,subLevels-1);
			else if (value instanceof JSONArray && subLevels > 0)
				jsonifyValuesIn((JSONArray)value,subLevels-1);
		}
		return ja;
	}
	
	/**
	 * Both prefixes are needed because "transient_" does not start with "_".
	 */
	private static TransientFieldIdentifier defaultTransientFieldIdentifier_ = new TransientFieldIdentifier() {
		@Override
		public boolean isTransient(String name) {
			return name.startsWith("_") || name.startsWith("transient_");
		}
	};
	
	/**
	 * The names array is taken before the loop, so removing keys during iteration does not disturb
	 * it. Values of transient keys are dropped without being visited, and values of kept keys are
	 * cleaned recursively.
	 */
	public static JSONObject removeTransientFields(JSONObject jo, TransientFieldIdentifier tfi) {
		String[] names = JSONObject.getNames(jo);
		if (names != null) {
			for (String name : names) {
				if (tfi.isTransient(name))
					jo.remove(name);
				else {
					Object value = jo.opt(name);
					if (value instanceof JSONObject)
						removeTransientFields((JSONObject)value,tfi);
					else if (value instanceof JSONArray)
						removeTransientFields((JSONArray)value,tfi);
				}
			}
		}
		return jo;
	}
	
	public static JSONObject removeTransientFields(JSONObject jo) {
		return removeTransientFields(jo,defaultTransientFieldIdentifier_);
	}
	
	/**
	 * Array elements themselves are never removed; only keys inside nested objects can be.
	 */
	public static JSONArray removeTransientFields(JSONArray ja, TransientFieldIdentifier tfi) {
		for (int i = 0 ; i < ja.length() ; i++) {
			Object value = ja.get(i);
			if (value instanceof JSONObject)
				removeTransientFields((JSONObject)value,tfi);
			else if (value instanceof JSONArray)
				removeTransientFields((JSONArray)value,tfi);
		}
		return ja;
	}
	
	public static JSONArray removeTransientFields(JSONArray ja) {
		return removeTransientFields(ja,defaultTransientFieldIdentifier_);
	}

	/**
	 * Unlike removeTransientFields, leaves the input untouched and writes a filtered serialization
	 * through a JSONWriter into an in-memory buffer.
	 */
	public static String stringifyOmittingTransientFields(JSONObject jo) {
		CharArrayWriter caw = new CharArrayWriter();
		stringifyOmittingTransientFields(jo,new JSONWriter(caw),defaultTransientFieldIdentifier_);
		caw.flush();
		return caw.toString();
	}
	
	public static String stringifyOmittingTransientFields(JSONArray ja) {
		CharArrayWriter caw = new CharArrayWriter();
		stringifyOmittingTransientFields(ja,new JSONWriter(caw),defaultTransientFieldIdentifier_);
		caw.flush();
		return caw.toString();
	}
	
	@SuppressWarnings(/*GWTcompatible*/"unchecked")
	private static void stringifyOmittingTransientFields(JSONObject jo,JSONWriter w, TransientFieldIdentifier tfi) {
		w.object();
		String[] names = JSONObject.getNames(jo);
		if (names != null) {
			for (String name : names) {
				if (!tfi.isTransient(name)) {
					w.key(name);
					Object value = jo.opt(name);
					if (value instanceof JSONObject)
						stringifyOmittingTransientFields((JSONObject)value,w,tfi);
					else if (value instanceof JSONArray)
						stringifyOmittingTransientFields((JSONArray)value,w,tfi);
					else
						w.value(value);
				}
			}
		}
		w.endObject();
	}
	
	@SuppressWarnings(/*GWTcompatible*/"unchecked")
	private static void stringifyOmittingTransientFields(JSONArray ja,JSONWriter w, TransientFieldIdentifier tfi) {
		w.array();
		for (int i = 0 ; i < ja.length() ; i++) {
			Object value = ja.opt(i);
			if (value instanceof JSONObject)
				stringifyOmittingTransientFields((JSONObject)value,w,tfi);
			else if (value instanceof JSONArray)
				stringifyOmittingTransientFields((JSONArray)value,w,tfi);
			else
				w.value(value);
		}
		w.endArray();
	}
	
	public static JSONArray copy(JSONArray ja) {
		// The copy is shallow: nested objects and arrays are shared with the source.
		JSONArray c = new JSONArray();
		for (int i = 0 ; i < ja.length() ; i++)
			c.put(ja.opt(i));
		return c;
	}
	
	@SuppressWarnings(/*GWTIncompatible*/"unchecked")
	public static void append(JSONArray dest, JSONArray src) {
		for (int i = 0 ; i < src.length() ; i++)
			dest.put(src.opt(i));
	}
	
	/**
	 * Valid positions run from 0 to dest.length(), and pos equal to the length simply appends.
	 * Otherwise the tail is moved out, src is appended, and the tail is appended back. For
	 * example, dest [a,b,c], pos 1 and src [x,y] give tmp [b,c], then dest [a], then [a,x,y,b,c].
	 */
	public static void insert(JSONArray dest, int pos, JSONArray src) {
		if (pos < 0 || pos > dest.length())
			throw new IndexOutOfBoundsException("Insertion position "+pos+" outside of destination array.");
		if (pos == dest.length())
			append(dest,src);
		else {
			JSONArray tmp = new JSONArray();
			for (int n = dest.length() - pos ; n-- > 0 ;)
				tmp.put(dest.remove(pos));
			append(dest,src);
			append(dest,tmp);
		}
	}
	
	public static JSONArray flatten(JSONArray ja) {
		// i is not incremented after removing a nested array, so the element that shifted into its
		// place is examined next. After an insert, i skips the inserted elements because they are
		// already flat. For example, [1,[2,[3]],[],4] becomes [1,2,3,[],4] with i=3, then the
		// empty array is removed and the result is [1,2,3,4]. Objects found in the array have
		// their own array values flattened.
		for (int i = 0 ; i < ja.length() ;) {
			JSONArray a = ja.optJSONArray(i);
			if (a != null) {
				ja.remove(i);
				if (a.length() == 0)
					continue;
				flatten(a);
				insert(ja,i,a);
				i+= a.length();
			} else {
				JSONObject o = ja.optJSONObject(i);
				if (o != null)
					flattenArraysIn(o);
				i++;
			}
		}
		return ja;
	}
	
	/**
	 * Arrays held directly or deeply under any key are flattened in place. Keys are never added or
	 * removed.
	 */
	public static JSONObject flattenArraysIn(JSONObject jo) {
		String[] names = JSONObject.getNames(jo);
		if (names != null) {
			for (String name : names) {
				Object value = jo.opt(name);
				if (value instanceof JSONObject)
					flattenArraysIn((JSONObject)value);
				else if (value instanceof JSONArray)
						flatten((JSONArray)value);
			}
		}
		return jo;
	}
	
	/**
	 * Returns true as soon as one of the keys is present, and false when no keys are given.
	 */
	public static boolean containsKey(JSONObject jo,String... keys) {
		if (keys.length == 0)
			return false;
		for (String key : keys)
			if (jo.has(key))
				return true;
		return false;
	}
	
	/**
	 * A null or JSONObject result is returned unchanged. Any other result is cast to JSONArray and
	 * sorted in place, and sort leaves it unordered if any element is not a JSONObject.
	 */
	public static Object combineSorted(Object first,Object second,Comparator<JSONObject> cmp,boolean extendFirst) throws JSONException {
		Object combined = combine(first,second,extendFirst);
		if (combined == null || combined instanceof JSONObject)
			return combined;
		return sort((JSONArray)combined,cmp);
	}
	
	/**
	 * Combines two objects by combining them into an array.
	 * <br/>Handles special cases:<br/>
	 * {@link JSONArray}s are not embedded as array but their elements
	 * are added directly to the resulting list.<br/>
	 * If first is null returns second and viceversa.
	 * @param first
	 * @param second
	 * @param extendFirst whether a first {@link JSONArray} is extended in place instead of copied
	 * @return
	 */
	public static Object combine(Object first, Object second, boolean extendFirst) {
		// When either side is null, the other is returned as given, not wrapped in an array. For
		// example, combine({"a":1}, [2,3], false) gives [{"a":1},2,3] in a new array. A non-array
		// first value is always put into a fresh array.
		if (first == null)
			return second;
		
		if (second == null)
			return first;
		
		JSONArray jaDest;
		
		if (first instanceof JSONArray)
			if (extendFirst)
				jaDest = (JSONArray)first;
			else
				jaDest = copy((JSONArray)first);
		else
			jaDest = new JSONArray().put(first);
		
		if (second instanceof JSONArray)
			append(jaDest,(JSONArray)second);
		else
			jaDest.put(second);
		
		return jaDest;
	}
	
	/**
	 * With extendFirst true, a JSONArray passed as first is modified and returned.
	 */
	public static Object combine(Object first,Object second) {
		return combine(first,second,true);
	}
	
	@SuppressWarnings(/*GWTIncompatible*/"unchecked")
	public static JSONArray sort(JSONArray ja, Comparator<JSONObject> cmp) {
		// Every element must be a JSONObject. A failed cast, or any other exception while reading,
		// returns ja untouched and unsorted. Arrays.sort on objects is stable, so elements that
		// cmp treats as equal keep their relative order. The sorted elements are written back into
		// the same array.
		JSONObject[] tmp = new JSONObject[ja.length()];
		try {
			for (int i = 0 ; i < ja.length() ; i++)
				tmp[i] = (JSONObject)ja.get(i);
		} catch (Exception e) {
			return ja; // not elements from a sortable set
		}
		Arrays.sort(tmp,cmp);
		for (int i = 0 ; i < ja.length() ; i++)
			ja.put(i,tmp[i]);
		
		return ja;
	}
	
	public static JSONObject update(JSONObject dest, JSONObject src) {
		// getNames returns null for an empty src, which leaves dest unchanged. Values from src
		// overwrite same-named keys in dest, and nested objects are put by reference rather than
		// merged.
		String[] names = JSONObject.getNames(src);
		if (names == null)
			return dest;
		for (String n : names) {
			Object v = src.get(n);
			// update only non-empty values, so empty strings don't overwrite existing ones
			if (!(v instanceof String) || !((String)v).isEmpty())
				dest.put(n,v);
		}
		return dest;
	}
	
	/**
	 * No 'remove' operation is supported so be careful not to make modifications
	 * to the underlying JSONArray while iterating with the returned Iterator.
	 * @param <T>
	 * @param ja
	 * @return
	 */
	public static <T> Iterator<T> getIterator(final JSONArray ja) {
		// The iterator reads ja live and re-reads its length on each call, so elements appended
		// during iteration are also returned. The cast to T is unchecked, so a wrong element type
		// fails only where the caller uses the element.
		return new Iterator<T>() {
			int pos_ = 0;
			public boolean hasNext() {
				return pos_ < ja.length();
			}

			@SuppressWarnings(/*GWTcompatible*/"unchecked")
			public T next() {
				if (pos_ < ja.length())
					return (T)ja.get(pos_++);
				throw new NoSuchElementException();
			}
			
		};
	}
	
	/**
	 * @param a
	 * @param b
	 * @param orderedArrays specifies whether arrays are to be checked for order
	 * @return boolean
	 */
	public static boolean areEqual(Object a,Object b,boolean orderedArrays) {
		// Both sides are converted to plain Java collections and compared with equals. In
		// unordered mode, [1,2,2] and [2,1,2] both become counts {1=2... that is, 1 once and 2
		// twice} and are equal, while [1,2] and [1,2,2] differ. Leaf values are compared with
		// their own equals, so an Integer 1 and a Long 1 are unequal.
		return (a == null ? b == null : b == null ? false :
			prepareForEQCheck(a,orderedArrays).equals(prepareForEQCheck(b,orderedArrays)));
	}
	
	public static boolean areEqual(Object a, Object b) {
		return areEqual(a,b,false);
	}	
	
	@SuppressWarnings(/*GWTcompatible*/"unchecked")
	static Object prepareForEQCheck(Object elem, boolean orderedArrays) throws JSONException {
		if (elem instanceof JSONObject) {
			JSONObject obj = (JSONObject) elem;
			Iterator<String> keys = obj.keys();
			Map<String, Object> map = new HashMap<String, Object>();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, prepareForEQCheck(obj.get(key),orderedArrays));
			} 
			return map;
		} else if (elem instanceof JSONArray) {
			JSONArray arr = (JSONArray) elem;
			if (orderedArrays) {
				List<Object> li = new ArrayList<Object>(arr.length());
				for (int i = 0; i < arr.length(); i++) {
					li.add(prepareForEQCheck(arr.get(i),orderedArrays));
				}
				return li;
			}
			else {
				// count equal elements; as a set of entries it never equals an object's map
				Map<Object, Integer> counts = new HashMap<Object, Integer>();
				for (int i = 0; i < arr.length(); i++) {
					counts.merge(prepareForEQCheck(arr.get(i),orderedArrays), 1, Integer::sum);
				}
				return counts.entrySet();
			}
		} else {
			return elem;
		}
	}
	
	/**
	 * The text must parse as an array or a JSONException is thrown. Each element goes through
	 * optString, so non-string values appear in their string form.
	 */
	public static String[] array2StringArray(String jsonString) throws JSONException {
		JSONArray arr = new JSONArray(jsonString);
		String[] res = new String[arr.length()];
		for (int i = 0; i < arr.length(); i++) {
			res[i] = arr.optString(i);
		}
		return res;
	}

	/**
	 * @param ja
	 * @return object[]
	 */
	public static Object[] toObjectsArray(JSONArray ja) {
		Object[] ret = new Object[ja.length()];
		for (int i = 0 ; i < ja.length() ; i++)
			ret[i] = ja.get(i);
		return ret;
	}

	/**
	 * @param jo
	 * @param keys
	 * @return jo if none of the keys is present
	 */
	public static JSONObject copyExcluding(JSONObject jo, String... keys) {
		// When none of the keys are present, the same instance is returned, not a copy, so callers
		// must not assume they own the result. Otherwise a deep copy made by serializing and
		// reparsing has the keys removed, and the input stays unchanged.
		if (!containsKey(jo,keys))
			return jo;
		jo = new JSONObject(jo.toString());
		for (String k : keys)
			jo.remove(k);
		return jo;
	}
	
	/**
	 * Clones by serializing and reparsing.
	 * @param jo
	 * @return
	 */
	public static JSONObject clone(JSONObject jo) {
		// Serializing and reparsing gives a deep copy that shares no nested containers with the
		// input.
		return new JSONObject(jo.toString());
	}
	
	/**
	 * Clones by serializing and reparsing.
	 * @param ja
	 * @return
	 */
	public static JSONArray clone(JSONArray ja) {
		return new JSONArray(ja.toString());
	}
	
	/**
	 * This method can be replaced by {@link #getSubObjectWithKeysHavingPrefix(JSONObject, Pattern, boolean)} to get more powerful behavior.
	 * @see #getSubObjectWithKeysHavingPrefix(JSONObject, Pattern, boolean)
	 * @param jo
	 * @param prefix
	 * @param removePrefix
	 * @return JSONObject
	 */
	public static JSONObject getSubObjectWithKeysHavingPrefix(JSONObject jo, String prefix, boolean removePrefix) {
		// For example, with prefix "p_" and removePrefix, key "p_x" becomes "x". An empty prefix
		// copies every key. Values are shared, not copied. The length check guards the loop,
		// because getNames returns null for an empty object.
		JSONObject sjo = new JSONObject();
		if (jo.length() > 0) {
			for (String name : JSONObject.getNames(jo)) {
				if (name.startsWith(prefix))
					sjo.put(removePrefix ? name.substring(prefix.length()) : name,jo.opt(name));
			}
		}
		return sjo;
	}
	
	/**
	 * find() returns the leftmost match, and requiring start()==0 anchors the pattern at the key's
	 * start. When two keys strip to the same key, the first in getNames order wins. Each value is
	 * passed through TypeAdapter.adapt with the type TypeAdapter.typeFromName returns for the
	 * resulting key.
	 */
	public static JSONObject getSubObjectWithKeysHavingPrefix(JSONObject jo, Pattern prefix, boolean removePrefix) {
		JSONObject sjo = new JSONObject();
		if (jo.length() > 0) {
			for (String name : JSONObject.getNames(jo)) {
				Matcher m = prefix.matcher(name);
				if (m.find() && m.start() == 0) {
					String key = removePrefix ? name.substring(m.end()) : name;
					if (!sjo.has(key))
						sjo.put(key,TypeAdapter.adapt(jo.opt(name),TypeAdapter.typeFromName(key)));
				}
			}
		}
		return sjo;
	}
	
	/**
	 * Works like the String-prefix variant but fills a HashMap and leaves the values unadapted.
	 */
	public static Map<String,?> getSubMapWithKeysHavingPrefix(JSONObject jo, String prefix, boolean removePrefix) {
		Map<String,Object> map = new HashMap<String,Object>();
		if (jo.length() > 0) {
			for (String name : JSONObject.getNames(jo)) {
				if (name.startsWith(prefix))
					map.put(removePrefix ? name.substring(prefix.length()) : name,jo.opt(name));
			}
		}
		return map;
	}
	
	/**
	 * Good to be used within a visitor to avoid concurrent modification. 
	 * @param jo
	 * @return
	 */
	public static Map<String, ?> asMap(JSONObject jo) {
		// Takes a snapshot of the top-level entries, so the object can be changed while the map is
		// iterated. An empty object gives an immutable empty map.
		if (jo.length() == 0)
			return Collections.emptyMap();
		Map<String,Object> map = new HashMap<String, Object>();
		for (String name : JSONObject.getNames(jo)) {
			map.put(name, jo.opt(name));
		}
		return map;
	}
	
	/**
	 * Object and array values are bracketed by entering/leaving with their key. Leaf values go to
	 * handle together with the owning object. The names are a snapshot taken before the loop.
	 */
	public static void applyValueVisitor(JSONValueVisitor visitor,JSONObject jo) {
		if (jo.length() == 0)
			return;
		for (String name : JSONObject.getNames(jo)) {
			Object v = jo.get(name);
			if (v instanceof JSONObject) {
				visitor.entering(name);
				applyValueVisitor(visitor, (JSONObject)v);
				visitor.leaving(name);
			} else if (v instanceof JSONArray) {
				visitor.entering(name);
				applyValueVisitor(visitor, name, (JSONArray)v);
				visitor.leaving(name);
			} else
				visitor.handle(jo,name,v);
		}
	}
	
	/**
	 * Leaf elements are reported with their index and the key of the array that holds them. Nested
	 * arrays are visited with a null name. Objects inside arrays are visited without
	 * entering/leaving calls.
	 */
	public static void applyValueVisitor(JSONValueVisitor visitor,String name, JSONArray ja) {
		for (int i = 0 ; i < ja.length() ; i++) {
			Object v = ja.get(i);
			if (v instanceof JSONObject)
				applyValueVisitor(visitor,(JSONObject)v);
			else if (v instanceof JSONArray)
				applyValueVisitor(visitor,null,(JSONArray)v);
			else
				visitor.handle(ja,i,name,v);
		}
	}
	
	/**
	 * TODO consider order of key mapping when creating keymapper. The key
	 * to mapped key relation should be unambiguous. E.g. if there are more
	 * than one mapped key mapping to the same key (this can happen when
	 * applying key minimizer), the result of applying the map may depend 
	 * on the order how keys are processed here.
	 * @param km keymapper operating on String key
	 * @param jo
	 * @throws UnallowedJSONManipulationException
	 */
	@SuppressWarnings(/*GWTcompatible*/"unchecked")
	public static void applyKeyMapper(KeyMapper<String> km,JSONObject jo)
		throws UnallowedJSONManipulationException
	{
		if (jo.length() == 0) // rely on this for correct pass through
			return;
		String[] names = JSONObject.getNames(jo);
		for (String n : names) {
			Object v = jo.opt(n);
			// km.map must not return null, because equals is called on its result. A changed name
			// is rewritten by putting the value under the new key through JSONManipulator and then
			// removing the old key. The recursion below uses v, the same instance, so it still
			// runs after a rename.
			String repl = km.map(n);
			if (!repl.equals(n)) {
				JSONManipulator jim = JSONManipulator.builder().concerning(jo).build();
				jim.put(repl, v);
				
				jo.remove(n);
			}
			if (v instanceof JSONObject)
				applyKeyMapper(km,(JSONObject)v);
			else if (v instanceof JSONArray)
				applyKeyMapper(km,(JSONArray)v);
		}
	}
	
	public static void applyKeyMapper(KeyMapper<String> km,JSONArray ja)
		throws UnallowedJSONManipulationException
	{
		for (int i = 0 ; i < ja.length() ; i++) {
			Object v = ja.get(i);
			if (v instanceof JSONObject)
				applyKeyMapper(km,(JSONObject)v);
			else if (v instanceof JSONArray)
				applyKeyMapper(km,(JSONArray)v);
		}
	}
	
	/**
	 * Iterates the JSO hierarchy and turns single element arrays to
	 * the element (OrSub hierarchy) itself.<br/>
	 * Removes empty arrays.
	 * @param jo
	 */
	@SuppressWarnings(/*GWTcompatible*/"unchecked")
	public static void applyContainerMinimization(JSONObject jo) {
		
		// Children are minimized before their own size is checked. For example,
		// {"a":[[]],"b":[{"c":[5]}]} becomes {"b":{"c":5}}: a's inner empty array is removed,
		// which empties a so the key is dropped, and b's sole element replaces its array.
		String[] names = JSONObject.getNames(jo);
		if (names != null) {
			for (String name : names) {
				Object o = jo.opt(name);
				if (o instanceof JSONObject) {
					applyContainerMinimization((JSONObject)o);
					if (((JSONObject)o).length() == 0)
						jo.remove(name);
				} else if (o instanceof JSONArray) {
					applyContainerMinimization((JSONArray)o);
					if (((JSONArray)o).length() == 0)
						jo.remove(name);
					else if (((JSONArray)o).length() == 1)
						jo.put(name,((JSONArray)o).get(0));
				}
			}
		}
	}
	
	/**
	 * @see #applyContainerMinimization(JSONObject)
	 * @param ja
	 */
	public static void applyContainerMinimization(JSONArray ja) {
		// After a removal, i-- makes the next pass re-read the element that shifted into index i.
		// A single-element nested array is replaced in place by its already minimized element.
		for (int i = 0 ; i < ja.length() ; i++) {
			Object o = ja.get(i);
			if (o instanceof JSONObject) {
				applyContainerMinimization((JSONObject)o);
				if (((JSONObject)o).length() == 0)
					ja.remove(i--);
			} else if (o instanceof JSONArray) {
				applyContainerMinimization((JSONArray)o);
				if (((JSONArray)o).length() == 0)
					ja.remove(i--);
				else if (((JSONArray)o).length() == 1)
					ja.put(i,((JSONArray)o).get(0));
				
			}
		}		
	}
	
	/**
	 * Works like applyContainerMinimization but only drops empty objects and arrays, leaving
	 * single-element arrays as they are.
	 */
	public static void applyEmptyContainerRemoval(JSONObject jo) {
		String[] names = JSONObject.getNames(jo);
		if (names != null) {
			for (String name : names) {
				Object o = jo.opt(name);
				if (o instanceof JSONObject) {
					applyEmptyContainerRemoval((JSONObject)o);
					if (((JSONObject)o).length() == 0)
						jo.remove(name);
				} else if (o instanceof JSONArray) {
					applyEmptyContainerRemoval((JSONArray)o);
					if (((JSONArray)o).length() == 0)
						jo.remove(name);
				}
			}
		}
	}
	
	public static void applyEmptyContainerRemoval(JSONArray ja) {
		// i-- after a removal keeps the following element from being skipped.
		for (int i = 0 ; i < ja.length() ; i++) {
			Object o = ja.get(i);
			if (o instanceof JSONObject) {
				applyEmptyContainerRemoval((JSONObject)o);
				if (((JSONObject)o).length() == 0)
					ja.remove(i--);
			} else if (o instanceof JSONArray) {
				applyEmptyContainerRemoval((JSONArray)o);
				if (((JSONArray)o).length() == 0)
					ja.remove(i--);
				
			}
		}		
	}
	
	@SuppressWarnings(/*GWTcompatible*/"unchecked")
	public static void applySingleElementExemption(JSONObject jo) {
		// Unwraps single-element arrays after processing them first. Empty arrays and empty
		// objects are kept.
		String[] names = JSONObject.getNames(jo);
		if (names != null) {
			for (String name : names) {
				Object o = jo.opt(name);
				if (o instanceof JSONObject)
					applySingleElementExemption((JSONObject)o);
				else if (o instanceof JSONArray) {
					applySingleElementExemption((JSONArray)o);
					if (((JSONArray)o).length() == 1)
						jo.put(name,((JSONArray)o).get(0));
				}
			}
		}
	}
	

	public static void applySingleElementExemption(JSONArray ja) {
		// A nested single-element array is replaced at its own index by its sole element.
		for (int i = 0 ; i < ja.length() ; i++) {
			Object o = ja.get(i);
			if (o instanceof JSONObject)
				applySingleElementExemption((JSONObject)o);
			else if (o instanceof JSONArray) {
				applySingleElementExemption((JSONArray)o);
				if (((JSONArray)o).length() == 1)
					ja.put(i,((JSONArray)o).get(0));
			}
		}
	}
}
