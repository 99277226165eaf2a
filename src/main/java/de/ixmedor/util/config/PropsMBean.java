/*
 * Interface of a string-keyed property store with typed getters that take a default value, typed
 * setters, existence checks and key listings. Each default method scopes the key to a class by
 * prefixing the class's fully qualified name and a dot. Example: key(a.b.Foo.class, "port") gives
 * "a.b.Foo.port". Implementations therefore need only the string-key methods.
 */
package de.ixmedor.util.config;

import de.ixmedor.util.collection.Pair;

import java.util.List;

public interface PropsMBean
{
   public String get(String key);
   public String get(String key, String defval);
   public default String key( Class<?> cls, String key) { return cls.getName() + "." + key; }
   /**
    * Each class-scoped overload only builds the key and delegates to the string-key overload of
    * the same type.
    */
   public default String get( Class<?> cls, String key, String defval) { return get(key(cls, key),defval); }
   public int        get(String key, int    defval);
   /**
    * Takes a boxed default and has no class-scoped variant. A literal null default matches both
    * this and the String overload, so such a call needs a cast to compile.
    */
   Integer get(String key, Integer defval);
   public default int        get( Class<?> cls, String key, int    defval) { return get(key(cls, key),defval); }
   public long       get(String key, long   defval);
   public default long        get( Class<?> cls, String key, long   defval) { return get(key(cls, key),defval); }
   public double     get(String key, double defval);
   public default double     get( Class<?> cls, String key, double defval) { return get(key(cls, key),defval); }
   public float      get(String key, float  defval);
   public default float      get( Class<?> cls, String key, float  defval) { return get(key(cls, key),defval); }
   public boolean get(String key, boolean defval);
   public default boolean     get( Class<?> cls, String key, boolean defval) { return get(key(cls, key),defval); }

   public void set(String key, String value);
   public default void set( Class<?> cls, String key, String value) { set(key(cls, key),value); }
   public void set(String key, int value);
   public default void set( Class<?> cls, String key, int value) { set(key(cls, key),value); }
   public void set(String key, long value);
   public default void set( Class<?> cls, String key, long value) { set(key(cls, key),value); }
   public void set(String key, double value);
   public default void set( Class<?> cls, String key, double value) { set(key(cls, key),value); }
   public void set(String key, boolean value);
   public default void set( Class<?> cls, String key, boolean value) { set(key(cls, key),value); }
   public void remove(String key);
   public default void remove( Class<?> cls, String key) { remove(key(cls, key)); }

   public boolean exists(String key, String propValue);
   public default boolean exists( Class<?> cls, String key, String propValue) { return exists(key(cls, key),propValue); }
   public boolean exists(String propKey);
   public default boolean exists( Class<?> cls, String key) { return exists(key(cls, key)); }

   public List<String> getKeys();

   public List<String> getKeysWithPrefix(String matchString);

   public List<Pair<String,String>> getAttributes();

   public void saveDefaultIfKeyIsMissing(boolean value);

   public boolean isModified();

   public void setModified(boolean value);

   public boolean isEmpty();

   /**
    * Redeclaring toString only adds it to the interface; every object already has it from Object.
    */
   public String toString();

   public void resolveEnvVariablesWhenGetting(boolean bool);

}
