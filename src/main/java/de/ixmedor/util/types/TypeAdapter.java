/*
 * Converts values between boxed primitives, Date, ZonedDateTime, String and org.json types, and
 * between those and JSON-ready values. A static table maps each exact source class to a second
 * map. That map is keyed by the target, either a Class or a short type name such as "int" or
 * "str", and holds a lambda that does the conversion. The private adapt looks up both levels and
 * wraps conversion failures in IncompatibleTypesException. The public overloads for arrays, lists
 * and JSON all build on that lookup: adaptForJSON narrows values to the classes JSON accepts,
 * adaptFromJSON turns them back, and typeFromName derives a type name from the suffix of a field
 * name.
 */
package de.ixmedor.util.types;

import de.ixmedor.util.stringing.Stringing;
import de.ixmedor.util.time.DateFormatter;
import de.ixmedor.util.time.OXSDateTime;

import java.text.ParseException;
import java.time.DateTimeException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class TypeAdapter
{
	/**
	 * Unchecked, so Mapper lambdas, whose doMap declares no checked exceptions, can reject a
	 * value; the private adapt catches it and rethrows it as IncompatibleTypesException.
	 */
	private static class InnerIncTypeException
		extends RuntimeException
	{
		private InnerIncTypeException() {}

		private InnerIncTypeException(String msg)
		{
			super(msg);
		}
	}

	/**
	 * Checked and private, so it can escape only through the package-private adaptForJSON(Object);
	 * adaptForJSON(Object, String) catches it and wraps it in IncompatibleTypesException.
	 */
	private static class NotAJSONTypeException
		extends Exception
	{
		private NotAJSONTypeException() {}

		private NotAJSONTypeException(String msg)
		{
			super(msg);
		}
	}


	/**
	 * doMap is only called with a source whose exact class owns the map the mapper was found in,
	 * so each lambda casts its argument without checking.
	 */
	private interface Mapper
	{
		Object doMap(Object source);
	}

	/**
	 * Registers one mapper under every given key; a key already present in mom is overwritten, so
	 * the last registration wins.
	 */
	private static void add(Mapper m, Map<Object, Mapper> mom, Object... types)
	{
		for (Object type : types)
			mom.put(type, m);
	}

	/**
	 * Suffixes that typeFromName accepts; "zdt" is a lookup key for adapt but is absent here, so
	 * it is never taken from a name.
	 */
	private static Set<String> legalTypeNames_ = new HashSet<>();
	static
	{
		legalTypeNames_.addAll(Arrays.asList(
			"boolean", "bool",
			"byte", "date",
			"double", "float", "int", "long", "short",
			"str", "string", "ftxt", "path",
			"json"));
	}

	/**
	 * The outer key is the exact runtime class of the source value. The inner key is the target,
	 * given as a primitive or boxed Class or as a type-name string. The Object.class entry is the
	 * fallback for unlisted source classes and offers only conversion to String.
	 */
	private static final Map<Class<?>, Map<Object, Mapper>> mapperContainer_ = new HashMap<>();
	static
	{
		Map<Object, Mapper> m;

		mapperContainer_.put(Boolean.class, m = new HashMap<>());
		toBoolean(o -> o, m);
		// Every numeric target maps true to 1 and false to 0.
		toByte(o -> ((Boolean) o) ? (byte) 1 : (byte) 0, m);
		toDouble(o -> ((Boolean) o) ? 1.0 : 0.0, m);
		toFloat(o -> ((Boolean) o) ? 1.0f : 0.0f, m);
		toInteger(o -> ((Boolean) o) ? 1 : 0, m);
		toLong(o -> ((Boolean) o) ? 1l : 0l, m);
		toString(o -> String.valueOf(o), m);
		toShort(o -> ((Boolean) o) ? (short) 1 : (short) 0, m);

		mapperContainer_.put(Byte.class, m = new HashMap<>());
		toBoolean(o -> ((Byte) o) != 0., m);
		toByte(o -> o, m);
		toDouble(o -> ((Byte) o).doubleValue(), m);
		toFloat(o -> ((Byte) o).floatValue(), m);
		toInteger(o -> ((Byte) o).intValue(), m);
		toLong(o -> ((Byte) o).longValue(), m);
		toString(o -> String.valueOf(o), m);
		toShort(o -> ((Byte) o).shortValue(), m);

		// Date converts to itself only under the Date.class key; the name "date" belongs to
		// toZonedDateTime, so adapt(d, "date") yields a ZonedDateTime.
		mapperContainer_.put(Date.class, m = new HashMap<>());
		toDate(o -> o, m);
		toZonedDateTime(o -> OXSDateTime.zdtFor((Date) o), m);
		toLong(o -> ((Date) o).getTime(), m);
		toString(o -> DateFormatter.oxFormat((Date) o), m);

		mapperContainer_.put(ZonedDateTime.class, m = new HashMap<>());
		toZonedDateTime(o -> o, m);
		// The conversion goes through the Instant, so the zone is dropped and only the epoch
		// milliseconds remain.
		toDate(o -> new Date(((ZonedDateTime) o).toInstant().toEpochMilli()), m);
		toLong(o -> ((ZonedDateTime) o).toInstant().toEpochMilli(), m);
		toString(o -> OXSDateTime.toString((ZonedDateTime) o), m);

		mapperContainer_.put(Double.class, m = new HashMap<>());
		toBoolean(o -> ((Double) o) != 0., m);
		toByte(o -> ((Double) o).byteValue(), m);
		toDouble(o -> o, m);
		toFloat(o -> ((Double) o).floatValue(), m);
		// Rounds to nearest, so 2.5 becomes 3, whereas the long and short conversions truncate, so
		// 2.7 becomes 2; a rounded value beyond the int range makes Math.toIntExact throw
		// ArithmeticException, which adapt does not wrap.
		toInteger(o -> Math.toIntExact(Math.round(((Double) o))), m);
		toLong(o -> ((Double) o).longValue(), m);
		toString(o -> String.valueOf(o), m);
		toShort(o -> ((Double) o).shortValue(), m);

		mapperContainer_.put(Float.class, m = new HashMap<>());
		toBoolean(o -> ((Float) o) != 0., m);
		toByte(o -> ((Float) o).byteValue(), m);
		toDouble(o -> ((Float) o).doubleValue(), m);
		toFloat(o -> o, m);
		toInteger(o -> Math.toIntExact(Math.round(((Float) o))), m);
		toLong(o -> ((Float) o).longValue(), m);
		toString(o -> String.valueOf(o), m);
		toShort(o -> ((Float) o).shortValue(), m);

		mapperContainer_.put(Integer.class, m = new HashMap<>());
		toBoolean(o -> ((Integer) o) != 0, m);
		toByte(o -> ((Integer) o).byteValue(), m);
		toDouble(o -> ((Integer) o).doubleValue(), m);
		toFloat(o -> ((Integer) o).floatValue(), m);
		toInteger(o -> o, m);
		toLong(o -> ((Integer) o).longValue(), m);
		toShort(o -> ((Integer) o).shortValue(), m);
		toString(o -> String.valueOf(o), m);

		mapperContainer_.put(JSONObject.class, m = new HashMap<>());
		toJSON(o -> o, m);
		toString(o -> String.valueOf(o), m);

		mapperContainer_.put(JSONArray.class, m = new HashMap<>());
		toJSON(o -> o, m);
		toString(o -> String.valueOf(o), m);

		mapperContainer_.put(Long.class, m = new HashMap<>());
		toBoolean(o -> ((Long) o) != 0l, m);
		toByte(o -> ((Long) o).byteValue(), m);
		toDouble(o -> ((Long) o).doubleValue(), m);
		toDate(o -> new Date(((Long) o)), m);
		toZonedDateTime(o -> OXSDateTime.zdtFor(((Long) o)), m);
		toFloat(o -> ((Long) o).floatValue(), m);
		// Math.toIntExact throws ArithmeticException beyond the int range, while byteValue and
		// shortValue keep only the low bits, so 70000L becomes short 4464.
		toInteger(o -> Math.toIntExact((Long) o), m);
		toLong(o -> o, m);
		toString(o -> String.valueOf(o), m);
		toShort(o -> ((Long) o).shortValue(), m);

		mapperContainer_.put(Short.class, m = new HashMap<>());
		toBoolean(o -> ((Short) o) != 0, m);
		toByte(o -> ((Short) o).byteValue(), m);
		toDouble(o -> ((Short) o).doubleValue(), m);
		toFloat(o -> ((Short) o).floatValue(), m);
		toInteger(o -> ((Short) o).intValue(), m);
		toLong(o -> ((Short) o).longValue(), m);
		toString(o -> String.valueOf(o), m);
		toShort(o -> o, m);

		mapperContainer_.put(String.class, m = new HashMap<>());
		// Accepts only the listed spellings, as decided by Stringing.isContainedIn; any other text
		// throws InnerIncTypeException.
		toBoolean(o -> {
				if (Stringing.isContainedIn((String) o, new String[] {"true", "TRUE", "t", "yes", "YES", "y"}))
					return Boolean.TRUE;
				else if (Stringing.isContainedIn((String) o, new String[] {"false", "FALSE", "f", "no", "NO", "n"}))
					return Boolean.FALSE;
				throw new InnerIncTypeException("Cannot interpret \"" + o + "\" as a boolean value.");
			}, m);
		// An empty string converts to null for every numeric, Date and ZonedDateTime target. A
		// malformed or out-of-range number throws NumberFormatException, which adapt wraps; for
		// example "300" fails for byte.
		toByte(o -> ((String) o).isEmpty() ? null : Byte.valueOf((String) o), m);
		toDate(o -> {
				try
				{
					return ((String) o).isEmpty() ? null : DateFormatter.parse((String) o);
				}
				catch (ParseException e)
				{
					//. Milliseconds?
					try
					{
						// Reached only when DateFormatter.parse throws ParseException; the text is
						// then read as epoch milliseconds, so "1000" becomes one second after the
						// epoch.
						return new Date(Long.parseLong((String) o));
					}
					catch (NumberFormatException e1)
					{
						throw new InnerIncTypeException("Cannot interpret \"" + o + "\" as a Date value.");
					}
				}
			}, m);
		toZonedDateTime(o -> {
				try
				{
					return ((String) o).isEmpty() ? null : OXSDateTime.zdtFor((String) o);
				}
				catch (DateTimeParseException e)
				{
					// . Milliseconds
					try
					{
						// The same epoch-millisecond fallback, reached only when
						// OXSDateTime.zdtFor throws DateTimeParseException.
						return OXSDateTime.zdtFor(Long.parseLong((String) o));
					}
					catch (NumberFormatException e1)
					{
						throw new InnerIncTypeException("Cannot interpret \"" + o + "\" as a ZonedDateTime value.");
					}
				}
			}, m);
		// commaToDot allows a decimal comma, so "3,5" becomes 3.5; the integer targets get no such
		// replacement.
		toDouble(o -> ((String) o).isEmpty() ? null : Double.valueOf(commaToDot((String) o)), m);
		toFloat(o -> ((String) o).isEmpty() ? null : Float.valueOf(commaToDot((String) o)), m);
		toInteger(o -> ((String) o).isEmpty() ? null : Integer.valueOf((String) o), m);
		toLong(o -> ((String) o).isEmpty() ? null : Long.valueOf((String) o), m);
		toShort(o -> ((String) o).isEmpty() ? null : Short.valueOf((String) o), m);
		toString(o -> o, m);
		// Only the first character selects object or array, so text with leading whitespace is
		// rejected; a JSONException from malformed text is not among the exceptions adapt catches
		// and propagates unchanged.
		toJSON(o -> {
				if (((String) o).startsWith("{"))
					return new JSONObject((String) o);
				else if (((String) o).startsWith("["))
					return new JSONArray((String) o);
				throw new InnerIncTypeException("Cannot interpret \"" + o + "\" as a JSON object or array.");
			}, m);

		mapperContainer_.put(Object.class, m = new HashMap<>());
		toString(o -> String.valueOf(o), m);
	}

	/**
	 * Each helper lists the keys under which one target type can be requested: the primitive
	 * class, the boxed class and its type names.
	 */
	private static void toBoolean(Mapper m, Map<Object, Mapper> mom)   { add(m, mom, boolean.class, Boolean.class, "boolean", "bool"); }
	private static void toByte(Mapper m, Map<Object, Mapper> mom)      { add(m, mom, byte.class, Byte.class, "byte"); }
	private static void toDate(Mapper m, Map<Object, Mapper> mom)      { add(m, mom, Date.class); }
	private static void toZonedDateTime(Mapper m, Map<Object, Mapper> mom)      { add(m, mom, ZonedDateTime.class, "date", "zdt"); }
	private static void toDouble(Mapper m, Map<Object, Mapper> mom)    { add(m, mom, double.class, Double.class, "double"); }
	private static void toFloat(Mapper m, Map<Object, Mapper> mom)     { add(m, mom, float.class, Float.class, "float"); }
	private static void toInteger(Mapper m, Map<Object, Mapper> mom)   { add(m, mom, int.class, Integer.class, "int"); }
	private static void toLong(Mapper m, Map<Object, Mapper> mom)      { add(m, mom, long.class, Long.class, "long"); }
	private static void toShort(Mapper m, Map<Object, Mapper> mom)     { add(m, mom, short.class, Short.class, "short"); }
	private static void toString(Mapper m, Map<Object, Mapper> mom)    { add(m, mom, String.class, "str", "string", "ftxt", "path"); }
	private static void toJSON(Mapper m, Map<Object, Mapper> mom)      { add(m, mom, "json"); }

	private static String commaToDot(String s)
	{
		return s.replace(',', '.');
	}


	/**
	 * Null input stays null, and a null target returns the input unchanged. Lookup uses the exact
	 * class, so a subclass of Date falls back to the Object map and can only become a String. Only
	 * InnerIncTypeException and NumberFormatException are wrapped.
	 */
	private static Object adapt(Object o, Object targetType)
		throws IncompatibleTypesException
	{
		if (o == null) return null;
		if (targetType == null) return o;

		Map<Object, Mapper> m = mapperContainer_.get(o.getClass());

		if (m == null) m = mapperContainer_.get(Object.class);

		Mapper mp = m.get(targetType);

		if (mp == null) throw new IncompatibleTypesException("Unable to convert object " + o + " of " + o.getClass() + " to type " + targetType + ".");

		try
		{
			return mp.doMap(o);
		}
		catch (InnerIncTypeException | NumberFormatException e)
		{
			throw new IncompatibleTypesException("Unable to convert object " + o + " of " + o.getClass() + " to type " + targetType + ".", e);
		}
	}

	public static Object adapt(Object o, String type)
		throws IncompatibleTypesException
	{
		return adapt(o, (Object) type);
	}

	public static <T> T adapt(Object o, Class<T> type)
		throws IncompatibleTypesException
	{
		// Skips the table when the value already fits, such as an Integer requested as Number;
		// primitive targets like int.class never pass isAssignableFrom and are found in the table
		// instead.
		if (type == null || o == null || type.isAssignableFrom(o.getClass())) return (T) o;

		return (T) adapt(o, (Object) type);
	}

	/**
	 * Converts element by element; null elements stay null, and the first failing element aborts
	 * the whole call.
	 */
	public static Object[] adapt(Object[] oo, String type)
		throws IncompatibleTypesException
	{
		Object[] tt = new Object[oo.length];

		for (int i = 0; i < oo.length; i++)
			tt[i] = adapt(oo[i], type);

		return tt;
	}

	public static Object[] adapt(Object[] oo, Class<?> type)
		throws IncompatibleTypesException
	{
		Object[] tt = new Object[oo.length];

		for (int i = 0; i < oo.length; i++)
			tt[i] = adapt(oo[i], type);

		return tt;
	}

	/**
	 * The cast to T is unchecked, so the caller must choose a type name whose result class matches
	 * T.
	 */
	public static <T> List<T> adapt(List<?> oo, String type)
		throws IncompatibleTypesException
	{
		List<T> tt = new ArrayList<>(oo.size());

		for (Object o : oo)
			tt.add((T)adapt(o, type));

		return tt;
	}

	public static <T> List<T> adapt(List<?> oo, Class<T> type)
		throws IncompatibleTypesException
	{
		List<T> tt = new ArrayList<>(oo.size());

		for (Object o : oo)
			tt.add(adapt(o, type));

		return tt;
	}


	/**
	 * Maps a declared type name to the JSON-legal type it is stored as, for example "float" to
	 * "double", "short" to "int" and "date" to "str", so dates become text.
	 */
	private static String typeToJSONType(String type)
	throws NotAJSONTypeException
	{
		switch (type)
		{
			case "str":
			case "string":
			case "ftxt":
			case "path":
			case "date":
				return "str";
			case "int":
			case "short":
			case "byte":
				return "int";
			case "long":
				return "long";
			case "double":
			case "float":
				return "double";
			case "boolean":
			case "bool":
				return "boolean";
			case "json":
				return "json";
			default:
				throw new NotAJSONTypeException("Not a legal(izable) type in JSON: " + type + ".");
		}
	}

	private static final Class<?>[] legalJSONTypes =
		new Class<?>[] {
			String.class, Integer.class, Double.class, Long.class, Boolean.class, JSONObject.class, JSONArray.class
		};

	/**
	 * Compares by identity, so only these exact classes pass and their subclasses do not.
	 */
	private static boolean isLegalJSONType(Class<?> cand)
	{
		for (Class<?> c : legalJSONTypes)
			if (c == cand) return true;

		return false;
	}


	/**
	 * Values of the legal classes are returned unchanged, and the rest are widened: Date and
	 * ZonedDateTime to formatted strings, Float to Double, Short and Byte to Integer. Null becomes
	 * JSONObject.NULL so it can be stored in JSON containers.
	 */
	static Object adaptForJSON(Object o)
	throws NotAJSONTypeException
	{
		if (o == null) return JSONObject.NULL;

		Class<?> c = o.getClass();

		if (isLegalJSONType(c)) return o;

		// . Deal with other types
		if (o instanceof Date || o instanceof ZonedDateTime)
		{
			// . Serialize to string
			return adapt(o, String.class);
		}
		else if (o instanceof Float)
		{
			return adapt(o, Double.class);
		}
		else if (o instanceof Short || o instanceof Byte)
		{
			return adapt(o, Integer.class);
		}
		else
		{
			throw new NotAJSONTypeException("Not a legal(izable) type in JSON: " + o.getClass() + ".");
		}
	}

	/**
	 * Strings are passed through Stringing.trimOnceWhenPair with both quote characters and become
	 * JSONObject.NULL if nothing remains; "natjson" instead infers the type from the text. With a
	 * declared type the value goes through adapt, so "1.5" with type "float" yields Double 1.5.
	 */
	public static Object adaptForJSON(Object o, String type)
		throws IncompatibleTypesException
	{
		if (o == null) return JSONObject.NULL;

		try
		{
			if (o instanceof String)
			{
				if ("natjson".equals(type))
				{
					return adaptToNaturalJSONValue((String) o);
				}
				else
				{
					o = Stringing.trimOnceWhenPair((String) o, new char[] {'"', '\''});

					if (((String) o).isEmpty()) return JSONObject.NULL;
				}
			}

			return type == null || type.isEmpty() || "json".equals(type) ? adaptForJSON(o) : adapt(o, typeToJSONType(type));
		}
		catch (NotAJSONTypeException e)
		{
			// o may already hold the trimmed string here, so the message shows the trimmed value.
			throw new IncompatibleTypesException("Unable to convert object " + o + " of " + o.getClass() + " to (JSON-legal) type " + type + ".", e);
		}
	}

	public static Object[] adaptForJSON(Object[] oo, String type)
		throws IncompatibleTypesException
	{
		Object[] ret = new Object[oo.length];

		for (int i = 0; i < oo.length; i++)
			ret[i] = adaptForJSON(oo[i], type);

		return ret;
	}

	/**
	 * JSONObject.NULL becomes null. With no type or with "json", a string that OXSDateTime.zdtFor
	 * parses comes back as a ZonedDateTime, and any other value comes back unchanged. A named type
	 * goes through adapt.
	 */
	public static Object adaptFromJSON(Object o, String type)
		throws IncompatibleTypesException
	{
		// . Return null instead of NULL
		if (o == JSONObject.NULL)
			return null;

		if (type == null || "json".equals(type) )
		{
			// . Try to interpret the string as a date
			if (o instanceof String)
			{
				try
				{
					return OXSDateTime.zdtFor((String) o);
				}
				catch (DateTimeException e)
				{
					// . Be silent: return the value as is
				}
			}
		}
		else
		{
			return adapt(o, type);
		}

		return o;
	}




	/**
	 * Matches text that starts with 0 followed by a digit, such as "007", so it stays a string
	 * with its leading zeros; "0.5" does not match because its second character is a dot.
	 */
	private static final Pattern reZeroHeadedDigits_ = Pattern.compile("0\\d(.+)?");
	/*
	 * JSON_VALUE = JSON_NUMBER | JSON_STRING | JSON_BOOLEAN | JSON_MAP | JSON_ARRAY.
	 * JSON_TOP_LEVEL = JSON_VALUE | JSON_STRING.
	 *
	 * JSON_NUMBER = (1..9)(0..9)* [\.(0-9)+[t(0..9)+]] | "." (0..9)+ [t(0..9)+].
	 * JSON_BOOLEAN = "true" | "false".
	 * JSON_STRING = """..""" (anything, essentially).
	 * JSON_MAP = "{" [JSON_MAP_KEY ":" JSON_VALUE ("," MAP_KEY ":" JSON_VALUE)-*] "}".
	 * JSON_ARRAY = "[" [JSON_VALUE ("," JSON_VALUE)-*] "]".
	 */
	public static Object adaptToNaturalJSONValue(String s)
	{
		// Tries readings in a fixed order: text starting with a quote, zero-headed digits,
		// booleans ignoring case, JSON object or array, Integer, Long, then Double with a decimal
		// comma allowed. Anything left stays a String. For example "42" gives Integer 42,
		// "3000000000" exceeds int and gives Long, and "1,5" gives Double 1.5.
		if (s == null || s.isEmpty()) return JSONObject.NULL;

		if ("\"'".indexOf(s.charAt(0)) > -1)
		{
			// . trim only if the string starts and ends with likely quote characters
			s = Stringing.trimOnceWhenPair(s, new char[] {'"', '\''});

			return s.isEmpty() ? JSONObject.NULL : s;
		}
		else
		{
			// Comes before the numeric parses, which would otherwise turn "007" into Integer 7.
			if (reZeroHeadedDigits_.matcher(s).matches()) return s;
			if ("true".equalsIgnoreCase(s)) return Boolean.TRUE;
			if ("false".equalsIgnoreCase(s)) return Boolean.FALSE;
			// A JSONException from malformed JSON text is not caught here and reaches the caller.
			if (s.startsWith("{")) return new JSONObject(s);
			if (s.startsWith("[")) return new JSONArray(s);

			try
			{
				return Integer.valueOf(s);
			}
			catch (NumberFormatException e)
			{
				// . Ignore
			}

			try
			{
				return Long.valueOf(s);
			}
			catch (NumberFormatException e)
			{
				// . Ignore
			}

			try
			{
				// Double.valueOf also accepts "NaN" and "Infinity", which therefore come back as
				// Double values.
				return Double.valueOf(s.replace(',', '.'));
			}
			catch (NumberFormatException e)
			{
				// . Ignore
			}

			return s;
		}
	}

	/**
	 * A null element becomes JSONObject.NULL through the single-value overload.
	 */
	public static Object[] adaptToNaturalJSONValue(String[] ss)
	{
		Object[] oo = new Object[ss.length];

		for (int i = 0; i < ss.length; i++)
			oo[i] = adaptToNaturalJSONValue(ss[i]);

		return oo;
	}






	/**
	 * Captures a trailing index such as "[3]" so that its start position can cut it off.
	 */
	private static final Pattern reArrayElementAtEnd = Pattern.compile(".*(\\[[0-9]+\\])$");

	/**
	 * Takes the part after the last underscore, once a trailing array index and then a trailing
	 * "_m" are removed; "price_double[2]" gives "double" and "count_int_m" gives "int". A part
	 * outside legalTypeNames_, or an underscore only at index 0 as in "_int", yields defolt.
	 */
	public static String typeFromName(String name, String defolt)
	{
		//	. We don't need all that cruft at the end, just look for the element name
		Matcher m = reArrayElementAtEnd.matcher(name);
		if (m.matches()) name = name.substring(0, m.start(1));

		//	. Strip a trailing "_m" marker
		if (name.endsWith("_m")) name = name.substring(0, name.length() - 2);

		int p = name.lastIndexOf('_');

		return p > 0 && legalTypeNames_.contains(name.substring(p + 1))
			? name.substring(p + 1)
			: defolt;
	}

	/**
	 * Uses a null default, so an unrecognized name yields null.
	 */
	public static String typeFromName(String name)
	{
		return typeFromName(name, null);
	}

}
