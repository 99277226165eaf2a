package de.ixmedor.util.io;

/**
 * System.out with a stable codepage.
 * 
 */
public class SystemOut
   extends SystemStream
{
   public SystemOut()
   {
      // Hands SystemStream whatever System.out holds when this instance is constructed.
      super(System.out);
   }

}
