package de.ixmedor.util.reflection;

import java.lang.reflect.Method;

/**
 * Reflection helpers.
 */
public final class Reflection
{
   private Reflection()
   {
   }

   /**
    * @return a public method of the class with the given name and one parameter, or null
    */
   public static Method getOneArgMethodNamed(String name, Class<?> clazz)
   {
      // getMethods has no defined order, so with several one-parameter overloads the one returned
      // is arbitrary.
      for( Method m : clazz.getMethods() )
      {
         if( m.getName().equals(name) && m.getParameterCount() == 1 )
            return m;
      }
      return null;
   }
}
