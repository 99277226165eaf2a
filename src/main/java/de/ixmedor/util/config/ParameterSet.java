/*
 * Groups parameters numbered by a suffix. For names like "host","port" it yields, per suffix, the
 * values stored under each name plus that suffix. Iteration starts at the bare names if the first
 * required names are present, otherwise at suffix 1, and stops before the first suffix whose
 * required names are missing. Example: keys host, port, host1, port1, host3 with required 2 yield
 * "" and "1".
 */
package de.ixmedor.util.config;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

public class ParameterSet implements Iterable<String[][]>
{
   private Map<String,String[]> params_;
   private String[] names_;
   private int required_;

   public ParameterSet( Map<String,String[]> params, int required, String... names )
   {
      params_ = params;
      // Values below 1 are raised to 1, so at least the first name is always required.
      required_ = required<1?1:required;
      names_ = names;
   }

   // true if the first required_ names exist with the given suffix
   private boolean probe(String suffix)
   {
      int r = 0;
      for( String n : names_ ) if( r++ < required_ && !params_.containsKey(n+suffix) ) return false;
      return true;
   }

   @Override
   public Iterator<String[][]> iterator()
   {
      return new Iterator<String[][]>()
      {
         // Neither the bare names nor suffix 1 present means an empty iteration.
         private int nextSuffix_ = probe("") ? 0 : probe("1") ? 1 : -1;
         private String[][] values_;
         {
            if( nextSuffix_ != -1 ) values_ = new String[names_.length][];
         }

         @Override
         public boolean hasNext() {
            return nextSuffix_ != -1;
         }

         @Override
         public String[][] next() {
            if( hasNext() == false ) throw new NoSuchElementException();

            // The same array is refilled on every call, so callers must copy a row before
            // advancing. Names beyond the required ones may be null.
            Arrays.fill(values_, null);

            String suffix = nextSuffix_==0 ? "" : String.valueOf(nextSuffix_);
            int i = 0;
            for( String name : names_ ) values_[i++] = params_.get(name+suffix);

            if( probe(String.valueOf(nextSuffix_+1)) ) nextSuffix_++;
            else nextSuffix_ = -1;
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
   
}
