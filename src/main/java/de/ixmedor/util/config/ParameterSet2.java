/*
 * Like ParameterSet, but each name may list aliases separated by "|", and each row is a map keyed
 * by the first alias. The map holds the value of the first alias present with that suffix.
 * Example: names {"host|h","port"} and keys h1, port1 yield {host: h1's value, port: port1's
 * value}. Names with no alias present are left out of the map. The suffix of the latest row is
 * kept in suffix_, which is shared by all iterators of one instance.
 */
package de.ixmedor.util.config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

public class ParameterSet2 implements Iterable<Map<String, String[]>>
{
   private Map<String,String[]> params_;
   private String[][] names_;
   private int required_;
   private String suffix_;

   public ParameterSet2( Map<String,String[]> params, int required, String... names )
   {
      params_ = params;
      required_ = required<1?1:required;
      names_ = new String[names.length][];
      for( int i=0; i<names.length; i++ )
      {
         names_[i] = names[i].split("\\|");
      }
   }

   // true if each of the first required_ names has at least one alias present with the given suffix
   private boolean probe(String suffix)
   {
      int r = 0;
      int found=0;
      for( String[] aliases : names_ )
      {
         // found counts the names that have an alias present. After each name, found below r means
         // that name is missing.
         if( r++ >= required_ ) break;
         for( String a : aliases )
         {
            if( params_.containsKey(a+suffix) )
            {
               found++;
               break;
            }
         }
         if( found < r ) return false;
      }
      return true;
   }

   @Override
   public Iterator<Map<String, String[]>> iterator()
   {
      return new Iterator<Map<String, String[]>>()
      {
         private int nextSuffix_ = probe("") ? 0 : probe("1") ? 1 : -1;
         private Map<String, String[]> values_;
         {
            if( nextSuffix_ != -1 ) values_ = new HashMap<String, String[]>();
         }

         @Override
         public boolean hasNext() {
            return nextSuffix_ != -1;
         }

         @Override
         public Map<String, String[]> next() {
            if( hasNext() == false ) throw new NoSuchElementException();

            // One map is reused for every row, so callers must copy it before advancing.
            values_.clear();

            // Stays null until the first next(); "" stands for the bare names.
            suffix_ = nextSuffix_==0 ? "" : String.valueOf(nextSuffix_);
            for( String[] aliases : names_ )
            {
               for( String a : aliases )
               {
                  if( params_.containsKey(a+suffix_) )
                  {
                     values_.put(aliases[0], params_.get(a+suffix_));
                     break;
                  }
               }
            }

            // The suffix advances first, so after the bare names the probe checks "1".
            if( probe(String.valueOf(++nextSuffix_)) == false ) nextSuffix_ = -1;

            return values_;
         }

         @Override
         public void remove(){
        	 throw new UnsupportedOperationException("Not allowed to remove data.");
         }
      };
   }

   public boolean isEmpty()
   {
      return iterator().hasNext() == false;
   }

   public String suffix()
   {
      return suffix_;
   }
}
