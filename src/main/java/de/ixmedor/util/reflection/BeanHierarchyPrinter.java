package de.ixmedor.util.reflection;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Prints out the bean hierarchy, i.e. all properties including their types (and all properties again to the last 
 * level).<br/>
 * If a type of a property or a Java built-in class, the type will not be resolved further.
 */
public class BeanHierarchyPrinter {
    /**
     * Main method - see the usage printed by printUsage for the arguments.
     */
    public static void main(String[] args) throws Exception {
        // Values are String, or String[] once a key has received a second value.
        Map<String, Object> arguments = getArgumentMap(args); 
        if (! arguments.containsKey("c")) {
            pl("Invalid arguments. Class argument ('-c') is missing.");
            printUsage();
            return;
        }
        Object classNameObj = arguments.get("c");
        // A repeated -c is stored as String[], so it is rejected here.
        if (classNameObj instanceof String[]) {
            pl("Invalid arguments. Only one Class argument ('-c') is allowed.");
            printUsage();
            return;
        }
        String className = classNameObj.toString();
        Object packagesObj = arguments.get("p");
        String[] packages;
        if (packagesObj instanceof String[]) {
            packages = (String[]) packagesObj;
        } else if (packagesObj != null) {
            packages = new String[] { packagesObj.toString() };
        } else {
            packages = new String[0];
        }
        // The bean class's own package is always appended last, e.g. "-p a -p b" gives [a, b,
        // package of the class].
        int ple = packages.length;
        packages = Arrays.copyOf(packages, ple + 1);
        Class<?> clazz = Class.forName(className);
        packages[ple] = clazz.getPackage().getName();
        printBeanHierarchy(clazz, packages);
    }
    
    /**
     * Returns a map with all arguments for later decisions.
     * If an argument does not start with '-' and no key is set, it will use the index of the argument as key.
     * @param args arguments of the main method.
     */
    private static Map<String, Object> getArgumentMap(String[] args) {
        Map<String, Object> arguments = new HashMap<String, Object>();
        if (args == null) {
            return arguments;
        }
        {
            String lastKey = null;
            for (int i = 0; i < args.length; i++) {
                String arg = args[i];
                // A value that comes before any key is stored under its 1-based position, e.g. "x
                // -c Foo" stores "x" under "1".
                if (! arg.startsWith("-") && lastKey == null) {
                    arguments.put(Integer.toString(i + 1), arg);
                } else if (arg.startsWith("-")) {
                    // A key with no value after it is never stored, so a bare "-c" counts as
                    // missing.
                    lastKey = arg.substring(1);
                } else {
                    // A second value for the same key turns the entry into a String[], and each
                    // later value extends it.
                    Object otherValue = arguments.get(lastKey);
                    if (otherValue == null) {
                        arguments.put(lastKey, arg);
                    } else {
                        int ni = 1;
                        String[] values;
                        if (otherValue instanceof String) {
                            values = new String[2];
                            values[0] = (String) otherValue;
                        } else if (otherValue instanceof String[]) {
                            String[] oldArray = (String[]) otherValue;
                            ni = oldArray.length;
                            values = Arrays.copyOf(oldArray, ni + 1);
                        } else {
                            // should not happen, but if it does:
                            values = new String[1];
                            ni = 0;
                        }
                        values[ni] = arg;
                        arguments.put(lastKey, values);
                    }
                    // Each key takes only one following value; in "-p a b", "b" is stored under
                    // its position "3".
                    lastKey = null;
                }
            }
        }
        return arguments;
    }
    
    /** 
     * Prints out the usage of this class to System.out.
     */
    private static void printUsage() {
        pl("Usage:");
        pl("---------------");
        pl("java " + BeanHierarchyPrinter.class.getSimpleName() 
                + " -c <fully qualified class name> [-p <additional package>]");
        pl("\t-p Option can be given multiple times.");
        pl();
        pl("Example:");
        pl("---------------");
        pl("java " + BeanHierarchyPrinter.class.getSimpleName() 
                + " -c my.domain.MyObject -p my.domain.other.package");
    }

    /** 
     * If a type of a property is one of these types, only the property will be listed, but no further recursion
     * will be done.
     */
    private static final List<Class<?>> ATOMIC_TYPES = Arrays.asList(new Class<?>[] {
        String.class, Boolean.class, boolean.class, java.sql.Date.class, Long.class, long.class, 
        Integer.class, int.class, 
        Double.class, double.class, Float.class, float.class });
    
    /**
     * Prints out the bean hierarchy of a given bean.
     * @param beanClass the bean
     * @param packages an array of fully qualified packages that will be searched for bean classes. 
     * This is needed if the beanClass contains properties of types whose BeanInfo can not be detected automatically.
     * <b>Note:</b> the package of the beanClass needs to be also contained in packages or the java bean infos won't 
     * be found.
     * @throws IntrospectionException 
     */
    public static void printBeanHierarchy(Class<?> beanClass, String[] packages) throws IntrospectionException {
        // visitedClasses is static, so it is cleared to start each print with no class marked as
        // printed.
        visitedClasses.clear();
        // This sets the Introspector's search path for the whole JVM, not only for this call.
        Introspector.setBeanInfoSearchPath(packages);
        BeanInfo beanInfo = Introspector.getBeanInfo(beanClass);
        printBeanInfo(beanInfo, 0, true);   
    	
    }
    
    private static Set<Class<?>> visitedClasses = new HashSet<Class<?>>();
    
	/**
	 * Prints the given beanInfo. 
	 * If a property of the bean itself is of complex type (not a primitive and no primitive type class) it calls
	 * itself recursively with this subclass' BeanInfo.
	 * @param beanInfo the bean info of the current instance
	 * @param indent the level of recursion
	 * @param printName whether the display name of the bean itself is printed
	 * @throws IntrospectionException 
	 */
	@SuppressWarnings("rawtypes")
	protected static void printBeanInfo(BeanInfo beanInfo, int indent, boolean printName) 
	        throws IntrospectionException {
		// Nested bean names are printed only for collection or map element types.
		if (printName) {
			printWithIndent("- " + beanInfo.getBeanDescriptor().getDisplayName(), indent);
		}
		// printing the beanInfo's property descriptors
		for (PropertyDescriptor prop : beanInfo.getPropertyDescriptors()) {
		    boolean printPropName = false;
		    int nextIndent = indent + 1;
			String displayName = prop.getDisplayName();
			// Skips the property that comes from getClass().
			if (displayName.equals("class")) {
				continue; // only the java Class property... won't recurse
			}
			Class<?> propClass = prop.getPropertyType();
			// getPropertyType is null for an indexed property without plain array access; such a
			// property is skipped.
			if (propClass == null) {
				continue;
			}
			// Atomic types and classes already printed get a "+" line and are not expanded.
			if (!ATOMIC_TYPES.contains(propClass) && !visitedClasses.contains(propClass)) {
				String typeName = propClass.getSimpleName();
				// recursion of others and no endless loop to the beaninfo of the propertyclass...
			    BeanInfo propInfo = null;
			    boolean recurse = true;
			    // For a collection, the element type comes from the setter's generic parameter.
			    // The element bean is then printed one level deeper under its own name. Without a
			    // setter, or with a non-class type argument, only the property line is printed.
			    if (Collection.class.isAssignableFrom(propClass)) {
			        Method setter = prop.getWriteMethod();
			        if (setter != null && setter.getGenericParameterTypes()[0] instanceof ParameterizedType) {
                        ParameterizedType genParamType = (ParameterizedType) setter.getGenericParameterTypes()[0];
                        Type propType = genParamType.getActualTypeArguments()[0];
                        if (propType != null && propType instanceof Class) {
                            propClass = (Class<?>) propType;
                            typeName = typeName + "<" + propClass.getSimpleName() + ">";
                            printPropName = true;
                            nextIndent++;
                        } else {
                            recurse = false;
                        }
			        } else {
			            recurse = false;
			        }
			    } else if (Map.class.isAssignableFrom(propClass)) {
                    Method setter = prop.getWriteMethod();
                    if (setter != null && setter.getGenericParameterTypes()[0] instanceof ParameterizedType) {
                        ParameterizedType genParamType = 
                            (ParameterizedType) setter.getGenericParameterTypes()[0];
                        Type propType1 = genParamType.getActualTypeArguments()[0];
                        Type propType2 = genParamType.getActualTypeArguments()[1];
                        if (propType1 != null && propType1 instanceof Class && propType2 != null 
                                && propType2 instanceof Class) {
                            Class<?> propClass1 = (Class<?>) propType1;
                            propClass = (Class<?>) propType2;
                            typeName = typeName + "<" + propClass1.getSimpleName() + "," 
                            + propClass.getSimpleName() + ">";
                            printPropName = true;
                            nextIndent++;
                        } else {
                            recurse = false;
                        }
                    } else {
                        recurse = false;
                    }
                }
			    // Marking the class before recursing stops cycles such as a property of the bean's
			    // own type. For collections and maps the element class is marked, not the
			    // container class.
			    if (!visitedClasses.add(propClass)) {
			        recurse = false; // element type already printed
			    }
				// The BeanInfo is fetched even when it will not be printed.
				propInfo = Introspector.getBeanInfo(propClass);
				// Prints a line such as "- items (List<Item>)".
				printWithIndent("- " + displayName + " (" + typeName + ")", indent + 1);
				if (recurse) {
				    printBeanInfo(propInfo, nextIndent, printPropName);
				}
			} else {
				printWithIndent("+ " + displayName + " (" + propClass.getSimpleName() + ")", indent + 1);
			}
		}
	}

	/**
	 * Two spaces per level.
	 */
	private static void printWithIndent(String message, int indent) {
		for (int i = 0; i < indent; i++) {
			p("  ");
		}
		pl(message);
	}
	protected static void pl(String message) {
		System.out.println(message);
	}
    protected static void pl() {
        System.out.println();
    }
	protected static void p(String message) {
		System.out.print(message);
	}

	
}
