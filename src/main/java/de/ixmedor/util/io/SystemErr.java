/*
 * Writer that sends text to System.err using SystemStream's code-page selection.
 */
package de.ixmedor.util.io;

public class SystemErr
   extends SystemStream
{
   public SystemErr()
   {
      super(System.err);
   }
}
