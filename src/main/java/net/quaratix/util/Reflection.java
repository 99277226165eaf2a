package net.quaratix.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

/**
 * All members are static.
 */
public abstract class Reflection {

	/**
	 * Predicate for Class objects regarding non-static inner classes.
	 * @param cls  A class.
	 * @return  true if and only if the specified Class has an enclosing class and is either
	 * non-static itself or enclosed by a non-static inner class.
	 */
	public static boolean isNonStaticInnerClass(Class<?> cls) {
		// Top-level classes end the recursion with false. Example: a static nested class of a
		// top-level class gives false, and a member class without static gives true. Local and
		// anonymous classes give true.
		return  cls.getEnclosingClass() != null &&
				((cls.getModifiers() & Modifier.STATIC) == 0 || isNonStaticInnerClass(cls.getEnclosingClass()));
	}

	/**
	 * Check if the declared fields of a specified class are of any non-static inner class type.
	 * @param cls  A class whose declared fields are scanned for non-static inner classes.
	 * @return  true if at least one declared field is of a non-static inner class, else false.
	 */
	public static boolean containsInstanceOfNonStaticInnerClass(Class<?> cls) {
        // Only fields declared by cls itself are scanned, static ones included. An array of an
        // inner class type is not detected, since an array class has no enclosing class.
        for (Field f : cls.getDeclaredFields()) {
        	Class<?> fc = f.getType();
        	if (Reflection.isNonStaticInnerClass(fc))
        		return true;
        }
        return false;
	}

    /**
     * Check if a specified Java class has a method of a specified name and with parameters of
     * specified types.
     * @param cls  The class to be checked.
     * @param methodName  The name of the method to look for.
     * @param parameterTypes  The Classes for the parameters of the method to look for.
     * @return  true if the specified class has the specified method.
     */
    public static boolean hasMethod(Class<?> cls, String methodName, Class<?>[] parameterTypes) {
        try {
            // getMethod finds public methods only, inherited ones included, and throws rather than
            // returning null.
            return cls.getMethod(methodName, parameterTypes) != null;
        }
        catch (NoSuchMethodException e) {
            return false;
        }
    }

    public static String getClassName(Class<?> cls) {
        // Example: String[][] gives "java.lang.String[][]" instead of "[[Ljava.lang.String;".
        return cls.isArray() ? getClassNameForArray(cls.getComponentType()) + "[]" : cls.getName();
    }

    /**
     * Same rule as getClassName, applied to each component type in turn.
     */
    public static String getClassNameForArray(Class<?> cls) {
        return cls.isArray() ? getClassNameForArray(cls.getComponentType()) + "[]" : cls.getName();
    }

    /**
     * Return the interfaces that are found for the class of a specified object, including the
     * interfaces they extend and those of its superclasses, all the way to Object.
     * @param o  An Object.
     * @return  The interfaces that are found for the specified Object.
     */
    public static Set<Class<?>> getInterfaces(Object o) {
    	// A null o throws NullPointerException.
    	return addInterfaces(o.getClass(), new HashSet<Class<?>>());
    }

    /**
     * Return the interfaces that are found for a specified Java class, including the interfaces
     * they extend and those of its superclasses, all the way to Object.
     * @param c  A class.
     * @return  The interfaces found; includes the class itself if it is an interface.
     */
    public static Set<Class<?>> getInterfaces(Class<?> c) {
    	return addInterfaces(c, new HashSet<Class<?>>());
    }

    /**
     * Helper for getInterfaces. Recursively examines the superclass and the interfaces of the
     * specified Java class.
     * @param c  The Java class to check.
     * @param ifs  Any interfaces already found, "accumulated" for the recursive call.
     * @return  The accumulated interfaces.
     */
    private static Set<Class<?>> addInterfaces(Class<?> c, Set<Class<?>> ifs) {
    	// A class itself is never added, only interfaces. The set drops interfaces reached twice
    	// through diamond inheritance.
    	if (c.isInterface())
    		ifs.add(c);

    	// Null for Object and for interfaces, which ends this branch.
    	Class<?> sc = c.getSuperclass();
    	if (sc != null)
            addInterfaces(sc, ifs);

        // Superinterfaces are found only by recursing, since getInterfaces lists direct ones.
        for (Class<?> f : c.getInterfaces())
            addInterfaces(f, ifs);

        return ifs;
    }

}
