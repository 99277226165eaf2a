package net.quaratix.base;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import net.quaratix.util.Pair;
import net.quaratix.util.StringUtils;
import net.quaratix.util.io.NIO;
import net.quaratix.util.loader.ByteCodeClassLoader;
import net.quaratix.util.loader.ResourceLoader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * Carries the missing byte code of classes from the server to the client
 * or vice versa.
 *
 */
class ClassCodeBox implements Serializable
{
    
    /**
     * Fixed so that boxes serialized on one side still deserialize on the other.
     */
    private static final long serialVersionUID = 7123149288995578341L;

    private static Log log_ = LogFactory.getLog(ClassCodeBox.class);
    
	// Class names paired with their byte code.
    private List<Pair<String, byte[]>> classes_ = new LinkedList<>();
    
    
    private ListIterator<Pair<String, byte[]>> iterator()
    {
    	// Starts past the last element, so hasPrevious/previous walk the list from the end back to
    	// the front.
    	return classes_.listIterator(classes_.size());
    }
    
    
    
    
	// An excluder excludes classes in the reflection process below.
	// There are two kinds of excluded classes:
	// 1. JDK classes
	// 2. Additional exclusions that can be added manually.
    //    Note that this mechanism can be used to avoid sending problematic
    //    classes explicitly by ClassCodeBox. However ClassCodeBox always
    //    sends over byte code when being asked to send a class. Therefore
    //    the sender class must simply be excluded.
    //    Moreover note that additional exclusions might blow up function call
    //    of QuaraTix if the class to exclude is passed as argument.
    private static class Excluder
    {
    	
    	private static final String[] primitives_ = { 
            "boolean", "int", "long", "char", "byte", "float", "double", "short", "void" 
        };
        private static final String[] packagePrefixes_ = { 
            "java.", "javax.", "sun.", "com.sun." 
        };
                
        private static String[] additions_;

       
        private boolean isExcluded(final String name)
        {
            // Every primitive name and anything under the JDK package prefixes is always excluded.
            // additions_ stays null until addToExcluded is called, and until then only those fixed
            // lists apply.
            return 
            (StringUtils.contains(primitives_, name)) ||
            (StringUtils.startsWith(packagePrefixes_, name)) ||
            additions_ != null && (StringUtils.startsWith(additions_, name) || StringUtils.endsWith(additions_, name));
        }
        
        
        private boolean isExcluded(final Class<?> clazz) 
        {
            return isExcluded(clazz.getName());
        }
        
        
        private static void addToExcluded(final String[] names) 
        {
            // Replaces any earlier list instead of extending it. The field is static, so the list
            // applies to every box in this VM.
            additions_ = names;
        }
        
    }
    
    
    private static final Excluder excluder_ = new Excluder();

    
    
    
    // Recursive function to gather all types used by a class.
    private static List<Class<?>> getReferencedTypes(final Class<?> clazz, final List<Class<?>> types) 
    {        
        final List<Class<?>> candidates = new LinkedList<>();
        
        for (final TypeVariable<?> tv : clazz.getTypeParameters())
        {
            classesForTypes(tv.getBounds(), candidates);
        }
        for (final Field f : clazz.getDeclaredFields())
        {
            classesForType(f.getGenericType(), candidates);
        }
        // Object, interfaces and primitives have no generic superclass. A null falls through every
        // instanceof test in classesForType and is ignored.
        classesForType(clazz.getGenericSuperclass(), candidates);
        classesForTypes(clazz.getGenericInterfaces(), candidates);
        for (final Method m: clazz.getDeclaredMethods())
        {
            classesForTypes(m.getGenericParameterTypes(), candidates);
            classesForType(m.getGenericReturnType(), candidates);
            classesForTypes(m.getGenericExceptionTypes(), candidates);
        }
        for (Class<?> c : candidates)
        {
            // Array classes have names such as "[Ljava.lang.String;", which match no prefix.
            // Unwrapping to the element type lets the excluder see "java.lang.String", or "int"
            // for an int[].
            while (c.isArray()) 
            {
                c = c.getComponentType();
            }            
            // types is both the result and the visited set. The contains check stops the recursion
            // on self-referencing or mutually referencing classes. Each class is added before the
            // types it references.
            if (!excluder_.isExcluded(c) && !types.contains(c))
            {
                types.add(c);
                getReferencedTypes(c, types);
            }
        }
        return types;        
        
    }

    
    /**
     * Only Class, ParameterizedType and WildcardType are walked. Any other kind of Type, and null,
     * adds nothing.
     */
    private static void classesForType(final Type t, final List<Class<?>> classes)
    {
        if (t instanceof Class)
        {
            final Class<?> c = (Class<?>) t;
            // Array classes pass this filter because of their "[" names. The caller unwraps them.
            if (!excluder_.isExcluded(c))
            {
                classes.add(c);
            }
        }
        else if (t instanceof ParameterizedType)
        {
            final ParameterizedType pt = (ParameterizedType) t;
            classesForType(pt.getRawType(), classes);
            // getOwnerType is null for top-level types, and null is ignored like any other
            // unmatched type.
            classesForType(pt.getOwnerType(), classes);
            for (final Type ata : pt.getActualTypeArguments())
            {
                classesForType(ata, classes);
            }
        }
        else if (t instanceof WildcardType)
        {
            final WildcardType wt = (WildcardType) t;
            for (final Type ub : wt.getUpperBounds())
            {
                classesForType(ub, classes);
            }
            for (final Type lb : wt.getLowerBounds()) 
            {
                classesForType(lb, classes);
            }
        }
        // Type variables are not handled here; the bounds of a class's type parameters are visited directly.
    }    

    
    private static void classesForTypes(final Type[] tt, final List<Class<?>> classes)
    {
        for (final Type t : tt)
        {
            classesForType(t, classes);
        }
    }


    // Wrapper for requests for types.
    private static List<Class<?>> getReferencedTypes(final Class<?> clazz) 
    {
        return getReferencedTypes(clazz, new LinkedList<Class<?>>());
    }
    
    
    
	private static void saveClass(File dir, final String className, final byte[] code) throws IOException
	{
		// Splits package from simple name. "a.b.C" becomes directory a/b with file C.class, and
		// "a.b.Outer$Inner" becomes a/b/Outer$Inner.class.
		final int dotIndex = className.lastIndexOf('.');
			
		// A class in the default package is written directly into dir.
		if (dotIndex < 0)
		{
			if (!dir.exists())
			{
				if (!dir.mkdirs())
				{
					throw new IOException("Failed to create directory " + dir);
				}
			}
			NIO.writeBytes(code, new File(dir, className + ".class"));
		}
		else
		{
			final String cname = className.substring(dotIndex + 1);
			final String pname = className.substring(0, dotIndex).replace('.', '/'); 
			dir = new File(dir, pname);
			if (!dir.exists())
			{
				if (!dir.mkdirs())
				{
					throw new IOException("Failed to create directory " + dir);
				}
			}
			NIO.writeBytes(code, new File(dir, cname + ".class"));
		}
	}
        
    

    ClassCodeBox(final ClassCodeMissing missing) throws ClassNotFoundException
    {                
        // The requested names go first and referenced types are appended after them, each name
        // once. install relies on this order when it loads in reverse.
        final List<String> toSend = new LinkedList<>(missing.classNames_);
        for (final String name : missing.classNames_)
        {            
            // If a requested name cannot be resolved on this side, the whole box fails with
            // ClassNotFoundException.
            final Class<?> clazz = Class.forName(name);
            
            // Now go recursively through all referenced types.        
            for (final Class<?> c : getReferencedTypes(clazz))
            {
                if (!toSend.contains(c.getName()))
                {
                    toSend.add(c.getName());
                }
            }            
        }
        for (final String name : toSend)
        {
            // Raw bytes rather than Class objects are stored, so the box can be serialized.
            classes_.add(new Pair<String, byte[]>(name, ResourceLoader.getBytesOfClass(name)));
        }        
    }
    
    
    // To be called on, e.g., the client side to actually make class byte code known to the client VM.
    void install(final ByteCodeClassLoader loader, final File dir) throws ClassNotFoundException
    {
        // remove already existing classes...
        for (final Iterator<Pair<String, byte[]>> it = classes_.iterator(); it.hasNext();)
        {
            // Entries whose class already resolves here are dropped. Errors are caught as well,
            // because forName can also fail with linkage errors, and such entries stay in the box.
            try
            {
                Class.forName(it.next().t_);
                it.remove();
            }
            catch (final ClassNotFoundException | Error e)
            {
                // ignore
            }
        }
        
        // Defer the loading by loading the classes in a reverse order.
        // Otherwise a class may be loaded although one of its "children" still depend on bytes codes to be added.
        // Note that byte code has to be added first here all at once - otherwise one is not able to access other
        // classes.
        for (final Pair<String, byte[]> p : classes_) 
        {
            loader.addByteCode(p.t_, p.u_);
        }
        // Walks toSend order backwards, so referenced types are loaded before the requested
        // classes that use them.
        for (final ListIterator<Pair<String, byte[]>> it = iterator(); it.hasPrevious(); /* nothing */)
        {
            final Pair<String, byte[]> p = it.previous();
            loader.loadClass(p.t_);
            log_.info("Dynamically loaded class " + p.t_);
            // A null dir disables saving. A failed save is only logged, because the class is
            // already loaded at that point.
            if (dir != null)
            {
            	try
                {
					saveClass(dir, p.t_, p.u_);
					log_.debug("Saved dynamically loaded class " + p.t_);
				}
                catch (final IOException e)
				{
					log_.error("Unable to save byte code for class " + p.t_, e);
				}
            }
        }
    }
    
    
    String contents(final boolean withPrefix)
    {
        final List<String> names = new LinkedList<>();
        for (final Pair<String, byte[]> p : classes_)
        {
            names.add(p.t_);
        }
        final StringBuilder b = new StringBuilder();
        if (withPrefix)
        {
        	// One name gives "class A" and two give "classes A, B". An empty box also gets the
        	// singular form.
        	b.append("class").append(names.size() > 1 ? "es " : " ");
        }
        b.append(StringUtils.commaSeparated(names));
        return b.toString();
    }
    
    
    @Override
    public String toString() 
    {
        return "ClassCodeBox with byte code for " + contents(true);
    }
    

    /**
     * Static, so it affects every client in this VM and replaces the previous exclusions.
     */
    public static void addToExcluded(final String[] names) 
    {
        Excluder.addToExcluded(names);
    }
    
    
}
