package de.ixmedor.util.json;

import de.ixmedor.util.collection.CollectionUtils;
import de.ixmedor.util.collection.KeyMapper;
import de.ixmedor.util.types.TypeAdapter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Intermediate-level base class for JSON object backed containers (typically, a standard JSON object
 * but not necessarily a generic one as JOWrapper instances may also be nested!).
 *
 * Implementation makes sure that (leave) attribute setter does always use a copy of their input
 * values rendering input locally immutable.
 */
public class JOBackedContainer extends JOWrapper implements JOBackedContainerIF {

	private static final Log log_ = LogFactory.getLog(JOBackedContainer.class);

	// will not be serialized, instead is recreated in readObject(...)
	private transient JSONManipulator jim_;

	/**
	 * API to provide analyzed information about JSON attribute names.
	 */
	private final JSONAttributeNameAnalyzer nameAnalyzer_;

	/**
	 * Called when attribute or nested sub-container has been modified.
	 *
	 * @param name name of modified attribute.
	 */
	protected void modifiedAttribute(String name) {
	}

	/**
	 * Java serialization runs JOWrapper.readObject first, which restores jo_ from its own block.
	 * This then reads the second block written below and replaces jo_ with it. The manipulator is
	 * transient, so it is rebuilt over the object that results.
	 */
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		in.defaultReadObject();
		int len = in.readInt();
		byte[] bytes = new byte[len];
		in.readFully(bytes);
		jo_ = new JSONObject(new String(bytes, "utf-8"));
		// re-create manipulator over the restored object
		jim_ = JSONManipulator.builder().concerning(jo_).build();
	}

	/**
	 * Writes jo_ after the superclass data; readObject must read it back in the same order.
	 */
	private void writeObject(ObjectOutputStream out) throws ClassNotFoundException, IOException {
		out.defaultWriteObject();
		byte[] bytes = JSON.stringifyOmittingTransientFields(jo_).getBytes("utf-8");
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	/**
	 * Creates instance holding internally maintained JSON.
	 */
	public JOBackedContainer(String name,
			JSONAttributeNameAnalyzer nameAnalyzer) {
		super(name);
		nameAnalyzer_ = nameAnalyzer;
		// All attribute access goes through this manipulator, so it must work on the same object
		// that jo_ holds.
		jim_ = JSONManipulator.builder().concerning(this.getWrapped()).build();
	}

	/**
	 * Creates instance wrapping around given JSON.
	 *
	 * @param jo JO object wrapped
	 */
	public JOBackedContainer(JSONObject jo, String name, JSONAttributeNameAnalyzer nameAnalyzer) {
		super(jo, name);
		nameAnalyzer_ = nameAnalyzer;
		// The given object is wrapped without copying, so outside changes show up here.
		jim_ = JSONManipulator.builder().concerning(getWrapped()).build();
	}

	/**
	 * @param name attribute name
	 * @param value expected attribute value
	 * @return whether attribute name with given value is set.
	 */
	public boolean contains(String name, Object value) {
		// Compares with equals on values already converted by the attribute's type.
		return getAsList(name).contains(value);
	}

	public boolean containsKey(String name) {
		// A key counts as present only when the manipulator yields a non-null value for it.
		return jim_.get(name) != null; // Q: .containsKey(name, ANY_VALUE)?
	}

	private AnalyzedJSONAttributeName analyzed(String name) {
		return nameAnalyzer_.analyze(name);
	}

	/**
	 * Values read through the view are converted from JSON by the analyzed type, and values
	 * written are converted for JSON by that same type.
	 */
	@SuppressWarnings("unchecked")
	private <E> List<E> getListOverAggregate(AnalyzedJSONAttributeName an, Object o) {
		ObjectMapper<Object, E> om = new ObjectMapper<Object, E>() {
			@Override
			public E toExternal(Object internal) {
				return (E) TypeAdapter.adaptFromJSON(internal, an.type());
			}

			@Override
			public Object toInternal(E external) {
				return TypeAdapter.adaptForJSON(external, an.type());
			}
		};
		return new ListOverAggregate<>(o, an.name(), om, jim_, an.parentOfLeaf());
	}

	/**
	 * Also works when the attribute does not exist yet, so values can be added through the
	 * returned list.
	 */
	private <T> List<T> getAsList(AnalyzedJSONAttributeName an) {
		// Notice that above implementation also can deal with non-existing attribute
		// values:
		return getListOverAggregate(an, jim_.get(an.name()));
	}

	/**
	 * JSON objects and arrays are deep-copied, so the caller's later changes cannot reach this
	 * container. Any other value is returned as given.
	 */
	private static Object cloneIfModifiable(Object o) {
		if (o instanceof JSONObject)
			return JSON.clone((JSONObject) o);
		else if (o instanceof JSONArray)
			return JSON.clone((JSONArray) o);
		return o; // immutable
	}

	private static Object[] cloneIfModifiable(Object[] oo) {
		Object[] cims = new Object[oo.length];
		for (int i = 0; i < oo.length; i++)
			cims[i] = cloneIfModifiable(oo[i]);
		return cims;
	}

	public <T> List<T> getAsList(String name) {
		// The raw name is used for the lookup and the analyzed name for type conversion.
		return getListOverAggregate(analyzed(name), jim_.get(name)); // Q: add cloning?
	}

	public List<String> getAsStringList(String name) {
		// Each value is converted with type "str". The result is an unmodifiable copy, so changes
		// to it cannot reach the JSON.
		ObjectMapper<Object, String> om = new ObjectMapper<Object, String>() {
			@Override
			public String toExternal(Object internal) {
				return (String) TypeAdapter.adaptFromJSON(internal, "str");
			}

			@Override
			public Object toInternal(String external) {
				return null; // only used for removal!
			}
		};
		return CollectionUtils.unmodifiableCopyOf(
				new ListOverAggregate<Object, String>(jim_.get(name), name, om, null));
	}

	/**
	 * Returns null when absent and the raw value for JSON-typed leaves. Otherwise a single value
	 * collapses to itself and more values stay a list, e.g. [5] gives 5 but [5,6] gives the list.
	 */
	private Object get(AnalyzedJSONAttributeName an) {
		Object raw = jim_.get(an.name());
		if (raw == null)
			return null;
		if (an.isLeafJSONTyped()) // like json, none or native JSON type
			return raw; // can this be a plain object?
		List<?> li = getListOverAggregate(an, raw);
		return li.size() == 1 ? li.get(0) : li;
	}

	public Object get(String name) {
		return get(analyzed(name));
	}

	/**
	 * @param name name of attribute
	 * @return value as given in {@link #jo_} (!) JSON object
	 */
	public Object getRaw(String name) {
		return jim_.get(name);
	}

	/**
	 * @return raw value as selected by given value checker
	 */
	public Object getRaw(String name, ValueChecker vc) {
		return jim_.get(name, vc);
	}

	public <T> T getSingle(String name) {
		List<T> li = getAsList(name);
		// First value, or null when the attribute has none.
		return li.isEmpty() ? null : li.get(0);
	}

	private static boolean containsValue(List<?> li, ValueChecker vc) {
		for (Object o : li)
			if (vc.isTheOne(o))
				return true;
		return false;
	}

	private Object put(AnalyzedJSONAttributeName an, Object value) {
		// Both null and JSONObject.NULL remove the attribute instead of storing a null.
		if (value == null || value == JSONObject.NULL)
			return remove(an.name());

		Object old = get(an);
		// A single value equal to the stored one is not rewritten, so modifiedAttribute fires only
		// on change. Lists are always rewritten.
		if (old == null || old instanceof List || !value.equals(old)) {
			try {
				jim_.put(an.name(), TypeAdapter.adaptForJSON(value, an.type()));
				modifiedAttribute(an.name());
			} catch (UnallowedJSONManipulationException e) {
				throw new IllegalArgumentException("Failed to put " + an.name() + "=" + value + ".", e);
			}
		}
		// Previous value in the form get returns it: a single element or a list.
		return old;
	}

	/**
	 * Assigns value to given attribute name. Lists and arrays are assigned as multiple values,
	 * other values as a copy; {@code null} removes the attribute.
	 */
	@Override
	public Object put(String name, Object value) {
		// Lists are tested before arrays. Both go to the multi-value put; any other value is
		// stored as a copy.
		if (value == null)
			return remove(name);
		else if (value instanceof List)
			return put(name, (List<?>) value);
		else if (value.getClass().isArray())
			return put(name, (Object[]) value);
		return put(analyzed(name), cloneIfModifiable(value));
	}

	/**
	 * Assign possibly multiple values to given (singular or multiple) attribute name.
	 *
	 * @param name name of attribute
	 * @param values values to be put
	 * @return previous assignment
	 */
	public Object put(String name, Object... values) {
		// Zero values remove the attribute, and one value behaves like a single put.
		if (values == null || values.length == 0)
			return remove(name);
		else if (values.length == 1)
			return put(name, values[0]);

		// 1. verify allowance
		AnalyzedJSONAttributeName an = analyzed(name);
		// Checked before anything is written, so a rejected call leaves the container unchanged.
		if (!an.allowsMultipleValues())
			throw new IllegalArgumentException(
					"Not allowed to assign multiple values to attribute \"" + name + "\".");

		// 2. assign first
		Object old = put(an, cloneIfModifiable(values[0]));

		// 3. assign remainder
		List<Object> li = getAsList(an);
		// Remaining values are appended after the first, skipping any the list already holds.
		// Values (1, 2, 1) store [1, 2].
		for (int i = 1; i < values.length; i++)
			if (!li.contains(values[i]))
				li.add(cloneIfModifiable(values[i]));
		return old;
	}

	/**
	 * For {@link #put(String, Object...)} with {@code List<?>}.
	 *
	 * @param values set to be assigned overwriting potentially pre-existing ones.
	 * @return previous assignment
	 */
	public Object put(String name, List<?> values) {
		// A null list removes the attribute, and so does an empty one, through the varargs put.
		return values == null ? remove(name) : put(name, values.toArray());
	}

	/**
	 * Add value to given singular or multiple attribute name.
	 *
	 * @param name name of attribute
	 * @param value value to be added
	 * @param vc validator to decide sameness
	 * @return number of added attribute values
	 */
	public int add(String name, Object value, ValueChecker vc) {
		// Null and JSONObject.NULL add nothing. The first value is accepted even on a
		// single-valued attribute. A further value that vc does not find throws unless the
		// attribute allows multiple values. Returns 0 or 1.
		if (value == null || value == JSONObject.NULL)
			return 0;

		AnalyzedJSONAttributeName an = analyzed(name);
		List<Object> li = getAsList(an);
		if (li.isEmpty())
			li.add(cloneIfModifiable(value));
		else {
			if (containsValue(li, vc))
				return 0;
			else if (an.allowsMultipleValues())
				li.add(cloneIfModifiable(value));
			else
				throw new IllegalStateException(
						"Not allowed to add additional value to attribute \"" + name + "\".");
		}
		modifiedAttribute(name);
		return 1;
	}

	/**
	 * @param value to be added. Given {@link List} instances are deemed multiple values and will be
	 * applied to {@link #add(String, List)}. Arrays are applied to {@link #add(String, Object...)}.
	 */
	@Override
	public int add(String name, Object value) {
		if (value == null)
			return 0;
		else if (value instanceof List)
			return add(name, (List<?>) value);
		else if (value.getClass().isArray())
			return add(name, (Object[]) value);
		// Sameness is JSON.areEqual, so arrays match whatever their element order.
		return add(name, value, o -> JSON.areEqual(o, value));
	}

	/**
	 * Add possibly multiple values to given singular or multiple attribute name.
	 *
	 * @param name name of attribute
	 * @param values values to be added
	 * @return number of added attribute values
	 */
	public int add(String name, Object... values) {
		// Zero values add nothing and one value goes to the single add. Here sameness is
		// List.contains rather than JSON.areEqual.
		if (values == null || values.length == 0)
			return 0;
		else if (values.length == 1)
			return add(name, values[0]);

		// 1. verify allowance
		AnalyzedJSONAttributeName an = analyzed(name);
		// Throws even when all but one of the values are already present.
		if (!an.allowsMultipleValues())
			throw new IllegalArgumentException(
					"Not allowed to add multiple values to attribute \"" + name + "\".");

		// 2. add missing values
		List<Object> li = getAsList(an);
		int ss = li.size();
		// The list grows while looping, so duplicates within values are added once. Existing [1,2]
		// plus (1,3,3) adds one value and returns 1.
		for (int i = 0; i < values.length; i++)
			if (!li.contains(values[i]))
				li.add(cloneIfModifiable(values[i]));
		if (li.size() > ss) {
			modifiedAttribute(name);
			return li.size() - ss;
		}
		return 0;
	}

	/**
	 * For {@link #add(String, Object...)} with {@code List<?>}.
	 *
	 * @param values set to be added ignoring previously added values.
	 * @return number of added attribute values
	 */
	public int add(String name, List<?> values) {
		return values == null || values.isEmpty() ? 0 : add(name, values.toArray());
	}

	public Object remove(String name) {
		// Returns the previous value as get gives it. modifiedAttribute fires only if something
		// was there.
		Object old = get(name);
		if (old != null) {
			jim_.remove(name);
			modifiedAttribute(name);
		}
		return old;
	}

	/**
	 * Remove value from attribute name.
	 *
	 * @param name name of attribute
	 * @param vc validator to decide sameness
	 * @return number of removed attributes (shall be 1)
	 */
	public int remove(String name, ValueChecker vc) {
		// Removes only the first value vc accepts, so the result is 0 or 1.
		Iterator<Object> it = getAsList(name).iterator();
		while (it.hasNext()) {
			if (vc.isTheOne(it.next())) {
				it.remove();
				modifiedAttribute(name);
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Remove value from given singular or multiple attribute name.
	 *
	 * @param name name of attribute
	 * @param value value to be removed
	 * @return number of removed attributes (shall be 0 or 1)
	 */
	public int remove(String name, Object value) {
		if (value == null || value == JSONObject.NULL)
			return 0;

		List<Object> li = getAsList(name);
		// List.remove drops only the first equal value.
		if (li.remove(value)) {
			modifiedAttribute(name);
			return 1;
		}
		return 0;
	}

	/**
	 * Remove possibly multiple values from given singular or multiple attribute name.
	 *
	 * @param name name of attribute
	 * @param values values to be removed, may exceed number of actually existing values
	 * @return number of removed attributes
	 */
	public int remove(String name, Object... values) {
		if (values == null || values.length == 0)
			return 0;

		// Each given value removes at most one occurrence. [1,2,2] minus (2,2,5) leaves [1] and
		// returns 2.
		List<?> li = getAsList(name);
		if (li.isEmpty())
			return 0;
		int ss = li.size();
		for (Object v : values)
			li.remove(v);
		if (li.size() < ss) {
			modifiedAttribute(name);
			return ss - li.size();
		}
		return 0;
	}

	/**
	 * @param values set to be removed, values that exceed given ones but are part of multi-value
	 * attributes will NOT be removed!
	 * @return number of removed attribute values
	 */
	public int remove(String name, List<?> values) {
		return values == null || values.isEmpty() ? 0 : remove(name, values.toArray());
	}

	/**
	 * @return whether this container contains no attribute
	 */
	public boolean isEmpty() {
		// Counts top-level members only; a multi-valued attribute counts once.
		return jo_.length() == 0;
	}

	public int size() {
		return jo_.length();
	}

	/**
	 * Clears container, that is, removes all attributes.
	 */
	public void clear() {
		// JSONObject.getNames yields null for an empty object, so this return also avoids looping
		// over null.
		if (jo_.length() == 0)
			return;
		for (String name : JSONObject.getNames(jo_)) {
			// Removes directly on jo_, firing modifiedAttribute once per name.
			jo_.remove(name);
			modifiedAttribute(name);
		}
	}

	public Set<String> keySet() {
		// The empty case returns an immutable set, so callers must not change the result.
		if (jo_.length() == 0)
			return Collections.<String>emptySet();
		// A TreeSet, so keys come sorted, and the set is detached from the container.
		Set<String> keys = new TreeSet<>();
		for (String key : JSONObject.getNames(jo_))
			keys.add(key);
		return keys;
	}

	/**
	 * @return {@link Set} representation of contained data; setting an entry's value puts it into
	 * this container.
	 */
	public Set<Map.Entry<String, ?>> entrySet() {
		// The keys are fixed when this is called. getValue reads the current value and setValue
		// puts through this container.
		Set<Map.Entry<String, ?>> set = new HashSet<>();
		for (final String key : keySet()) {
			set.add(new Map.Entry<String, Object>() {
				public String getKey() {
					return key;
				}

				public Object getValue() {
					return get(key);
				}

				public Object setValue(Object value) {
					return put(key, value);
				}
			});
		}
		return set;
	}

	/**
	 * @return String representation of current state
	 */
	public Set<Map.Entry<String, List<String>>> entrySetStringified() {
		Map<String, List<String>> map = new HashMap<>();
		for (String key : keySet())
			map.put(key, getAsStringList(key));
		return Collections.unmodifiableSet(map.entrySet());
	}

	/**
	 * Clears current container and fills with values from given.
	 */
	public void putAll(JOBackedContainer other) {
		// Clearing first drops keys that other lacks. Values are deep-copied and written straight
		// into jo_, without type conversion.
		clear();
		for (String key : other.keySet()) {
			jo_.put(key, cloneIfModifiable(other.jo_.opt(key)));
			modifiedAttribute(key);
		}
	}

	/**
	 * TOP_PUT overwrites each top-level attribute, TOP_ADD adds to them, DEEP_ADD adds every leaf
	 * value by path.
	 */
	public enum ADD_ALL_MODE {
		TOP_PUT,
		TOP_ADD,
		DEEP_ADD
	}

	/**
	 * Add any attribute values to current container.
	 *
	 * @param other source holding values
	 * @param mode mode of importing values
	 * @return number of (additional) attribute values added
	 */
	public int addAll(JOBackedContainer other, ADD_ALL_MODE mode)
			throws UnallowedJSONManipulationException {
		int count = 0;
		switch (mode) {
		// The count is the number of keys, whether or not a value changed.
		case TOP_PUT:
			// typical: override settings from other
			Set<String> keys = other.keySet();
			for (String key : keys)
				put(key, other.jo_.opt(key));
			count += keys.size();
			break;
		case TOP_ADD:
			// Counts only the values actually added.
			for (String key : other.keySet())
				count += add(key, other.jo_.opt(key));
			break;
		case DEEP_ADD:
			// "$..*" selects every member at any depth. Objects and arrays are skipped, so only
			// leaves get added.
			for (String p : other.jim_.getPaths("$..*")) {
				Object o = other.get(p);
				if (o instanceof JSONObject || o instanceof JSONArray) // Q: why not JSONWrapper?
					continue;
				// Cutting the final index selector, e.g. "x[3]" to "x", adds the element to the
				// whole multi-valued attribute.
				if (p.endsWith("]")) // special case: add to multi-valued leaf JSON attribute
					p = p.substring(0, p.lastIndexOf('['));
				count += add(p, o);
			}
			break;
		}
		return count;
	}

	@Override
	public void applyKeyMapper(KeyMapper<String> km) {
		try {
			// Mapping failures are logged rather than thrown, so callers see no exception.
			JSON.applyKeyMapper(km, jo_);
		} catch (UnallowedJSONManipulationException e) {
			log_.error("Failed to apply key mapping.", e);
		}
	}
}
