package de.ixmedor.util.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.URL;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
* File- and other stream io routines.
*/
public abstract class IO {
   private static Log log_
            = LogFactory.getLog(IO.class);

   /**
    * 65536 bytes, i.e. 64 KiB per read.
    */
   private static final int DEFAULT_CHUNKSIZE = 65536;

   /**
   * Read from a stream and write the content as is to an output stream.
   *
   * @param in stream to read from
   * @param out target stream
   * @param chunkSize the internal chunk size
   */
   public static void transferBytes(InputStream in,OutputStream out,int chunkSize) throws IOException {
      // Both streams are always closed here, even when reading or writing fails, so callers must
      // not use either stream afterwards. A failure closing the input is ignored. A failure
      // flushing the output is thrown, but the output is still closed.
      try {
         byte[] buffer = new byte[chunkSize];
         int n;
         while((n = in.read(buffer)) != -1) {
            if (n > 0) out.write(buffer,0,n);
         }
      } finally {
         try {in.close();} catch(IOException e) {}
         try {out.flush();} finally {out.close();}
      }
   }
   /**
   * Read from a stream and write the content as is to an output stream.
   *
   * @param in stream to read from
   * @param out target stream
   */
   public static void transferBytes(InputStream in,OutputStream out) throws IOException {
      transferBytes(in,out,DEFAULT_CHUNKSIZE);
   }
   /**
   * Read from a file and write the content as is to an output stream.
   *
   * @param in file to read form
   * @param out target stream
   */
   public static void transferBytes(File in,OutputStream out) throws IOException {
      transferBytes(new BufferedInputStream(new FileInputStream(in)),out,DEFAULT_CHUNKSIZE);
   }
   /**
   * Read from a stream and write the content as is to a file.
   *
   * @param in stream to read from
   * @param out target file
   */
   public static void transferBytes(InputStream in,File out) throws IOException {
      transferBytes(in,new BufferedOutputStream(new FileOutputStream(out)),DEFAULT_CHUNKSIZE);
   }
   /**
   * Read bytes from a stream.
   *
   * @param in stream to read from
   * @param chunkSize the internal read chunk size
   */
   public static byte[] readBytes(InputStream in,int chunkSize) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Closing a ByteArrayOutputStream has no effect, so its bytes can still be read after
      // transferBytes closed it.
      transferBytes(in,out,chunkSize);
      return out.toByteArray();
   }
   /**
   * Read bytes from a stream.
   *
   * @param in stream to read from
   */
   public static byte[] readBytes(InputStream in) throws IOException {
      return readBytes(in,DEFAULT_CHUNKSIZE);
   }
    /**
    * Read bytes from a file.
    *
    * @param f file to read from
    * @param chunkSize the internal read chunk size
    */
    public static byte[] readBytes(File f,int chunkSize) throws IOException {
      return readBytes(new BufferedInputStream(new FileInputStream(f)),chunkSize);
    }
    /**
    * Read bytes from a file.
    *
    * @param f file to read from
    */
    public static byte[] readBytes(File f) throws IOException {
      return readBytes(f,DEFAULT_CHUNKSIZE);
    }
   /**
   * Read bytes from an URL.
   *
   * @param u resource to read from
   */
   public static byte[] readBytes(URL u) throws IOException {
      return readBytes(new BufferedInputStream(u.openStream()),DEFAULT_CHUNKSIZE);
   }


   /**
   * Write bytes to a file.
   *
   * @param bytes the bytes which are written as is
   * @param out file to write to
   * @param chunkSize the internal write chunk size
   */
   public static void writeBytes(byte[] bytes,File out,boolean append,int chunkSize) throws FileNotFoundException,IOException {
      transferBytes(new ByteArrayInputStream(bytes),new BufferedOutputStream(new FileOutputStream(out,append)),chunkSize);
   }
   /**
   * Write bytes to a file.
   *
   * @param bytes the bytes which are written as is
   * @param out file to write to
   */
   public static void writeBytes(byte[] bytes,File out,boolean append) throws FileNotFoundException,IOException {
      writeBytes(bytes,out,append,DEFAULT_CHUNKSIZE);
   }
   /**
   * Write bytes to a file.
   *
   * @param bytes the bytes which are written as is
   * @param out file to write to
   */
   public static void writeBytes(byte[] bytes,File out) throws FileNotFoundException,IOException {
      writeBytes(bytes,out,false, DEFAULT_CHUNKSIZE);
   }
   /**
   * Write bytes to a file.
   *
   * @param bytes the bytes which are written as is
   * @param out file to write to
   * @param chunkSize chunkSize for writing
   */
   public static void writeBytes(byte[] bytes,File out,int chunkSize) throws FileNotFoundException,IOException {
      writeBytes(bytes,out,false, chunkSize);
   }
   /**
   * Write bytes to a stream.
   *
   * @param bytes the bytes which are written as is
   * @param out stream to write to
   */
   public static void writeBytes(byte[] bytes,OutputStream out) throws IOException {
      transferBytes(new ByteArrayInputStream(bytes),out);
   }

   /**
   * Read chars from a reader and write as is on a writer.
   *
   * @param r reader to read from
   * @param w writer to write to
   * @param chunkSize the internal chunk size.
   */
   public static void transferText(Reader r,Writer w,int chunkSize) throws IOException {
      try {
         char[] buffer = new char[chunkSize];
         int read;
         while((read = r.read(buffer)) > -1) {
            if(read > 0) w.write(buffer,0,read);
         }
      } finally {
         try {r.close();} catch(IOException e) {}
         /* Writers must be always flushed. */
         try {w.flush();} finally {w.close();}
      }
   }
   /**
   * Read chars from a reader and write as is on a writer.
   *
   * @param r reader to read from
   * @param w writer to write to
   */
   public static void transferText(Reader r,Writer w) throws IOException {
      transferText(r,w,DEFAULT_CHUNKSIZE);
   }
   /**
   * Reads chars from a reader.
   *
   * @param reader reader to read from
   */
   public static String readText(Reader reader) throws IOException {
      // Closing a CharArrayWriter has no effect, so toString still returns the collected text.
      Writer writer = new CharArrayWriter();
      transferText(reader,writer);

      return writer.toString();
   }
   /**
   * Reads chars from a file.
   *
   * @param f file to read from
   */
   public static String readText(File f) throws IOException {
      // FileReader decodes with the platform default charset.
      return readText(new BufferedReader(new FileReader(f)));
   }

   /**
   * Reads chars from a file.
   * @param f file to read from
   * @param charset the charset the file is encoded
   */
   public static String readText(File f,String charset) throws IOException {
      return readText(new BufferedReader(new InputStreamReader(new FileInputStream(f),charset)));
   }

   /**
   * Reads chars from an URL.
   *
   * @param u URL to read from
   */
   public static String readText(URL u) throws IOException {
      return readText(new BufferedReader(new InputStreamReader(u.openStream())));
   }

   /**
   * Reads chars from an URL with a specified charset.
   * @param u URL to read from
   * @param charset the charset the file is encoded
   */
   public static String readText(URL u,String charset) throws IOException {
      return readText(new BufferedReader(new InputStreamReader(u.openStream(),charset)));
   }

   /**
   * Reads chars from an InputStream.
   *
   * @param in InputStream to read from
   */
   public static String readText(InputStream in) throws IOException {
      return readText(new InputStreamReader(in));
   }

   /**
   * Reads chars from a InputStream with a specified charset.
   * @param in InputStream to read from
   * @param charset the charset the file is encoded
   */
   public static String readText(InputStream in,String charset) throws IOException {
      return readText(new InputStreamReader(in,charset));
   }

   /**
   * Reads chars from a reader.
   *
   * @param reader reader to read from
   */
   public static char[] readChars(Reader reader) throws IOException {
      Writer writer = new CharArrayWriter();
      transferText(reader,writer);

      return ((CharArrayWriter)writer).toCharArray();
   }
   /**
   * Reads chars from a file.
   *
   * @param f file to read from
   */
   public static char[] readChars(File f) throws IOException {
      return readChars(new BufferedReader(new FileReader(f)));
   }

   /**
   * Reads chars from a file.
   * @param f file to read from
   * @param charset the charset the file is encoded
   */
   public static char[] readChars(File f,String charset) throws IOException {
      return readChars(new InputStreamReader(new FileInputStream(f),charset));
   }

   /**
   * Write string encoded in the specified charset to a file.
   * @param text the string.
   * @param f file to write to
   * @param charset the charset the file is encoded
   */
   public static void writeText(String text,File f, boolean append, String charset) throws FileNotFoundException,IOException {
      writeBytes(text.getBytes(charset),f,append);
   }

   /**
   * Write string encoded in the specified charset to a file.
   * @param text the string.
   * @param f file to write to
   * @param charset the charset the file is encoded
   */
   public static void writeText(String text,File f, String charset) throws FileNotFoundException,IOException {
      writeText(text,f,false,charset);
   }

   /**
   * Write string to a file.
   * @param text the string.
   * @param f file to write to
   */
   public static void writeText(String text,File f,boolean append) throws FileNotFoundException,IOException {
      // getBytes() without a charset encodes with the platform default charset.
      writeBytes(text.getBytes(),f,append);
   }
   /**
   * Write string (with default encoding) to a file.
   * @param text the string.
   * @param f file to write to
   */
   public static void writeText(String text,File f) throws FileNotFoundException,IOException {
      writeText(text,f,false);
   }

   /**
   * Write string to a writer.
   * @param text the string.
   * @param writer writer to write to
   */
   public static void writeText(String text,Writer writer) throws IOException {
      transferText(new StringReader(text),writer);
   }


   // Yanks bytes from one file to another.
   public static void copy(File src,File dest) throws FileNotFoundException,IOException {
      // transferBytes closes both streams itself. The try block also closes src when opening dest
      // throws.
      try (InputStream in = new FileInputStream(src);OutputStream out = new FileOutputStream(dest)){
         transferBytes(in,out,DEFAULT_CHUNKSIZE);
      }
   }

   // Yanks bytes from one file to another.
   public static void copy(File src,File dest,int chunkSize) throws FileNotFoundException,IOException {
      try (InputStream in = new FileInputStream(src);OutputStream out = new FileOutputStream(dest)){
         transferBytes(in,out,chunkSize);
      }
   }

   // Move a file (copy and delete original).
   public static void move(File src,File dest) throws FileNotFoundException,IOException {
      copy(src, dest);
      // src is deleted only after copy returned without an exception. If copy throws, the source
      // is kept.
      src.delete();
   }

   // Move a file (copy and delete original).
   public static void move(File src,File dest,int chunkSize) throws FileNotFoundException,IOException {
      copy(src,dest,chunkSize);
      src.delete();
   }


   /**
   * Get all files from given directory optionally filtered by pattern
   * @param directory the directory
   * @param pattern filename pattern for matching files
   * @param recurse true to recurse else false
   */
   public static List<File> getFiles(File directory,String pattern,boolean recurse) {
      List<File> li = new LinkedList<File>();

      // A missing, non-directory or unreadable path yields an empty list instead of an exception.
      if(!directory.isDirectory() || !directory.canRead()) return li;

      // A null pattern lists every non-directory file.
      if(pattern != null) return getFiles(directory,Pattern.compile(pattern),recurse,li);
      else return getFiles(directory,recurse,li);
   }

   /**
   * Get all files from given directory optionally filtered by pattern
   *
   * @param directory the directory
   * @param pattern filename pattern for matching files
   * @param recurse true to recurse else false
   * @param li list to fill
   */
   public static List<File> getFiles(File directory,Pattern pattern,boolean recurse,List<File> li) {

      if(!directory.isDirectory() || !directory.canRead()) return li;

      File[] ff = directory.listFiles();


      for(File f:ff) {
         if(f.isDirectory()) {
            // Subdirectories add their matches to the same list. Directories themselves are never
            // added.
            if(recurse) getFiles(f,pattern,true,li);
         } else if(pattern.matcher(f.getName()).matches()) {
             li.add(f);
         }
      }

      return li;
   }

   /**
   * Get all non-directory files from given directory
   *
   * @param directory the directory
   * @param recurse true to recurse else false
   * @param li list to fill
   */
   public static List<File> getFiles(File directory,boolean recurse,List<File> li) {

      if(!directory.isDirectory() || !directory.canRead()) return li;

      File[] ff = directory.listFiles();


      for(File f:ff) {
         if(f.isDirectory()) {
            if(recurse) getFiles(f,true,li);
         } else {
             li.add(f);
         }
      }

      return li;
   }


   /**
   * Get all sub directories from given directory.
   *
   * @param directory the directory
   * @param recurse true to recurse else false
   * @param li list to fill
   */
   public static List<File> getDirectories(File directory,boolean recurse,List<File> li) {

      if(!directory.isDirectory() || !directory.canRead()) return li;

      File[] ff= directory.listFiles();

      for(File f:ff) {
         if(f.isDirectory()) {
            li.add(f);
            // A subdirectory is listed even when unreadable, but only readable ones are descended
            // into. A parent always comes before its children.
            if(recurse && f.canRead()) getDirectories(f,true,li);
         }
      }

      return li;
   }

   /**
   * Get all sub directories.
   *
   * @param directory the directory
   * @param recurse true to recurse else false
   */

   public static List<File> getDirectories(File directory,boolean recurse) {
      return getDirectories(directory,recurse,new LinkedList<File>());
   }


   /**
   * Remove all files in given directory.
   *
   * @param directory the directory
   * @param recurse true to recurse into directories else false
   * @param includeDirectories true to delete all sub directories else false
   */
   public static void clean(File directory,boolean recurse,boolean includeDirectories) {
      // Without write permission on the directory, nothing is deleted and nothing is logged.
      if(!directory.isDirectory() || !directory.canWrite()) return;

      // Only plain files in this one level are deleted here; subdirectories are handled below.
      for(File f:getFiles(directory,null,false)) {
         if(!f.delete()) log_.error("Couldn't delete file "+f);
      }

      // With includeDirectories set, the tree is walked even when recurse is false, because
      // File.delete only removes empty directories.
      if(recurse || includeDirectories) {
         for(File dir:getDirectories(directory,false)) {
            // Children are emptied before their directory is deleted. Deleting in the other order
            // would fail on any directory that still has content.
            clean(dir,recurse,includeDirectories);
            if(includeDirectories) {
               if(!dir.delete()) log_.warn("Couldn't remove directory "+dir);
            }
         }
      }

   }

   /** Clean directory tree and delete directory. */
   public static void rmdir(File directory) {
      clean(directory,true,true);
      if(!directory.delete()) log_.warn("Couldn't remove directory "+directory);
   }

   /**
   * Lets instantly alter the line ends of a String to unix style (LF).
   *
   * @param text the text to format
   */
   public static String lineEndsToUnix(String text) {
      // null and the empty string are returned unchanged.
      if(text == null || text.length() == 0) return text;

      StringBuilder b = new StringBuilder();

      for(int i=0;i < text.length();i++) {
         char c = text.charAt(i);

         // Every CR is dropped, including a lone CR not followed by LF. Example: "a\r\nb\rc"
         // becomes "a\nbc".
         if(c == '\r') continue;

         b.append(c);
      }

      return b.toString();
   }

   /**
   * Lets instantly alter the line ends of a String to Dos style (CRLF).
   *
   * @param text the text to format
   */
   public static String lineEndsToDos(String text) {
      if(text == null || text.length() == 0) return text;

      StringBuilder b = new StringBuilder();

      // Starting at 0 means an LF at index 0 also gets a CR.
      char prev = 0;

      for(int i=0;i < text.length();i++) {
         char c = text.charAt(i);

         // add dos style cr's when necessary
         if(c == '\n' && prev != '\r') {
            b.append('\r');
         }

         b.append(c);
         prev = c;
      }

      return b.toString();
   }

   /**
   * Checks whether a {@linkplain java.nio.file.Path Path} 
   * represents a read only path.
   * This relies on the underlying file attributes supported
   * from the FileStore containing the Path.
   * If this could not be determined because of the FileSystem
   * not supporting standard attribute views this method checks
   * on the path for writability.
   * @param path the Path
   * @return true if the path represents a read only file object, 
   * false else. 
   * @throws IOException
    * @see java.nio.file.FileStore
    * @see java.nio.file.attribute.PosixFileAttributeView
    * @see java.nio.file.attribute.DosFileAttributeView
   */
   public static boolean isReadOnly(Path path)
   throws IOException {
      FileStore fileStore = Files.getFileStore(path);
      // POSIX is checked first, and only the owner write bit counts; group and other bits are
      // ignored.
      if (fileStore.supportsFileAttributeView(PosixFileAttributeView.class)) {
         Set<PosixFilePermission> perms = 
            Files.getPosixFilePermissions(path);
         return !perms.contains(PosixFilePermission.OWNER_WRITE);   
      }
      if (fileStore.supportsFileAttributeView(DosFileAttributeView.class)) {
         Boolean b = (Boolean)Files.getAttribute(
               path,"dos:readonly"
         );
         
         // A missing dos:readonly attribute counts as writable.
         return b==null? false : Boolean.TRUE.equals(b);
      }
      // Used when the file store supports neither POSIX nor DOS attributes.
      return !path.toFile().canWrite();
   }

   // Troubleshooting.
   public static void main(String[] args) {

      // mkdir returns true only when it created the directory; the second and third calls print
      // false.
      File f = new File("ddd");
      System.out.println(f.mkdir());
      System.out.println(f.mkdir());
      System.out.println(f.mkdir());

      System.out.println(f.length());

   }
}
