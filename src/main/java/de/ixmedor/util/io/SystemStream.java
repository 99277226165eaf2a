package de.ixmedor.util.io;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * System.[out|err] with a stable codepage.<br>
 * The first supported codepage of a fixed list is used.<br>
 * 
 * Use de.ixmedor.util.io.System[Out|Err] instead of this.<br> 
 * 
 */
class SystemStream
   extends Writer
{
   private PrintWriter w_;
   private String codePage_;
   private static final Log log_ = LogFactory.getLog(SystemStream.class);   
   private PrintStream ps_;
   
   SystemStream(PrintStream ps)
   {
      ps_ = ps;
      
      // The first supported entry wins, so Cp850 is used wherever the runtime supports it.
      String[] codePages = new String[] { "Cp850", "Cp858", "Cp857", "Cp437", "Cp852", "Cp863", "Cp500", "Cp860", "Cp1252" };
      for (int p = 0; p < codePages.length; p++)
      {
        if (setCodepage(codePages[p])) 
        {
          return;
        }
      }
      log_.warn("Error in SystemOut initialization, couldn't chose a code page. Using regular System.out.");
      // The platform default charset is used here, and getCodePage then returns null.
      w_ = new PrintWriter(new OutputStreamWriter(ps));      
   }
   
   /**
    * Returns the currently used codepage.
    * @return
    */
   public String getCodePage()
   {
      return codePage_;
   }
   
   /**
    * Sets a new codepage.
    * @param codePage
    * @return true if codepage is supported. False otherwise.
    */
   public boolean setCodepage(String codePage)
   {      
      try
      {
         // On an unsupported name, w_ and codePage_ keep their previous values.
         w_ = new PrintWriter(new OutputStreamWriter(ps_, codePage));
         codePage_ = codePage;
         return true;
      }
      catch (UnsupportedEncodingException uee)
      {
        return false;
      } 
      
   }
   
   /**
    * Does nothing, so the wrapped System stream stays open.
    */
   @Override
   public void close()
      throws IOException
   { }

   @Override
   public void flush()
      throws IOException
   {
      w_.flush();
   }

   @Override
   public void write(char[] cbuf, int off, int len)
      throws IOException
   {
      w_.write(cbuf, off, len);
      // Flushed on every write so output appears immediately.
      w_.flush();
   }
   
   
   
  
}
