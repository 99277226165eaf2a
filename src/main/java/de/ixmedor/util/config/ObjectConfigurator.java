/*
 * Applies the attributes of a Props object to any object by reflection. For each pair from
 * props.hyphenToCamelCase(false).getAttributes(), it looks up a one-argument method named "set"
 * plus kv.t_ and calls it with kv.u_, converted to the method's parameter type. Pairs with no such
 * method are logged and skipped. A failure throws a RuntimeException, and the attributes already
 * applied stay applied.
 */
package de.ixmedor.util.config;

import de.ixmedor.util.collection.Pair;
import de.ixmedor.util.reflection.Reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ObjectConfigurator
{
   private static final Log log_ = LogFactory.getLog(ObjectConfigurator.class);

   public static void configure(Object o, Props props)
   {
      for( Pair<String, String> kv : props.hyphenToCamelCase(false).getAttributes() )
      {
         Method m = Reflection.getOneArgMethodNamed("set"+kv.t_, o.getClass());
         if( m == null )
         {
            log_.warn("No setter found in "+o.getClass() + " for attribute \"" + kv.t_ +"\".");
            continue;
         }
         // Only String and seven primitive types are handled; a boxed parameter such as Integer
         // reaches the unhandled-type exception.
         Class<?> type = m.getParameterTypes()[0];

         try
         {
            if(      type == String.class  ) {
               m.invoke( o, kv.u_);
            }
            else if( type == int.class     ) {
               m.invoke( o, Integer.valueOf(kv.u_));
            }
            else if( type == long.class    ) {
               m.invoke( o, Long.valueOf(kv.u_));
            }
            else if( type == boolean.class ) {
               // Boolean.valueOf gives true only for "true" in any case; any other text gives
               // false.
               m.invoke( o, Boolean.valueOf(kv.u_));
            }
            else if( type == double.class  ) {
               m.invoke( o, Double.valueOf(kv.u_));
            }
            else if( type == short.class ) {
               m.invoke( o, Short.valueOf(kv.u_));
            }
            else if( type == float.class ) {
               m.invoke( o, Float.valueOf(kv.u_));
            }
            else throw new RuntimeException("Unhandled type of attribute " + kv.t_ + " to set on object of type " + o.getClass());
         }
         catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new RuntimeException("Error setting attribute on "+o+".", e);
         }
      }
   }
}
