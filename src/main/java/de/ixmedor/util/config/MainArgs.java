/*
 * Parses a command-line argument array against options declared one at a time through set(), and
 * builds a usage text along the way. Each set() call scans the shared args_ array for its option,
 * stores the value in argValues_ and nulls the entries it consumed. Whatever stays non-null is
 * then either a free parameter or an option that was never declared. The getters read argValues_
 * through getValueForArg, which first reports leftover options and value errors, so every option
 * must be declared before the first lookup. Free parameters are read by position with get(int).
 */
package de.ixmedor.util.config;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

@Deprecated
public class MainArgs
{
   /**
    * The caller's own array, not a copy: set() writes null into each option and value it consumes,
    * and the caller sees those nulls too.
    */
   private String[] args_; 

   /**
    * Keyed by the name as matched, lowercased when case-insensitive. Values are a String, a
    * String[] for split values, "" for an absent optional value, or a Boolean.
    */
   private Map<String,Object> argValues_=new HashMap<String,Object>();

   private List<String> usage_ = new LinkedList<String>();

   /**
    * Widths of the usage columns. An option line in column c is indented by the sum of the first c
    * widths and its name is padded to width c, so c must stay below the array length.
    */
   private int[] columnWidths_ = new int[]{3,16,10};

   /**
    * Only set() and checkUnknownOptions use this prefix; the free-parameter methods test for '-'
    * directly. A new prefix must be set before any set() call.
    */
   private char optPrefix_='-';
   /**
    * Passed by every set() overload that takes no separator, so change it before the set() calls
    * it should affect.
    */
   private char attributeValueSeparator_='+';
   private boolean caseInsensitive_=false;

   /**
    * Created at the first missing obligatory value. Once it is non-null, every getter that goes
    * through getValueForArg yields null or its default.
    */
   private StringBuilder errors_;
   /**
    * Declared names, lowercased when case-insensitive, so that a second set() for the same option
    * is rejected.
    */
   private Set<String> params_ = new HashSet<String>();

   public MainArgs( String[] args, boolean casei )
   {
      args_ = args;
      caseInsensitive_ = casei;
   }

   public MainArgs( String[] args )
   {      args_ = args;
   }

   public void setOptionPrefix( char value )
   {
      optPrefix_ = value;
   }

   public void setColumnWidths( int ...widths )
   {
      columnWidths_ = widths;
   }

   public void setAttributeValueSeparator( char value )
   {
      attributeValueSeparator_ = value;
   }

   public int getNumberOfParameters()
   {
      return getNumberOfOptions() + getNumberOfFreeParameters();
   }

   public int getNumberOfOptions()
   {
      return argValues_.size();
   }

   public int getNumberOfFreeParameters()
   {
      int ret = 0;
      for( int i=0; i<args_.length; i++ )
      {
         // set() nulls the options and values it consumes, so this counts only free parameters
         // once all set() calls are done. Before that, option values are counted as well.
         if( args_[i] != null && !args_[i].startsWith("-") ) ret++;
      }
      return ret;
   }

   public String getOptionsAndValues( String trenner, boolean skipTrue )
   {
      if( trenner==null) trenner="";
      StringBuilder buf = new StringBuilder();
      // Entries come in HashMap order, not argument order. Example with "=" and skipTrue: aw="x"
      // and ab=TRUE give "-aw=x -ab" or "-ab -aw=x".
      for( Map.Entry<String,Object> me : argValues_.entrySet() )
      {
         if( buf.length()>0 ) buf.append(" ");
         buf.append("-"+me.getKey());
         Object value = me.getValue();
         if( value != null )
         {
            // boolean flags are written without value when skipTrue is set
            if( value instanceof Boolean && skipTrue )
            {
            }
            else buf.append(trenner).append(value);
         }
      }
      return buf.toString();
   }

   public String getOptionsAndValues( String trenner )
   {
      return getOptionsAndValues(trenner, false);
   }

   public void printArgs()
   {
      System.err.println("ArgsB:");
      for( int i=0; i<args_.length; i++ )
      {
         System.err.println("\t" + i + "==" + "\"" + args_[i] +"\"" );
      }
   }

   /**
    * Returns n spaces; a zero or negative n gives an empty string.
    */
   private static String getSpace( int n )
   {
      StringBuffer b = new StringBuffer();
      while( n-->0 ) b.append(' ');
      return b.toString();
   }


   /**
    * Declares one option, consumes its first occurrence in args_ and adds a usage line. Returns
    * true only when the option was found. Null, empty or already declared names return false
    * before any matching and add no usage line.
    */
   public boolean set( String name, boolean takesValue, boolean valueIsObligatory, char attributeValueSeparator, String comment, int col, boolean showInUsage )
   {
	   if( name==null || name.equals("") ){

		   return false;
	   }

	   // optionAlreadyDefined also registers the name, so this check must come before matching.
	   if( optionAlreadyDefined(name) ) return false;

	   String uname = caseInsensitive_ ? name.toLowerCase() : name;

	   int nlen = uname.length();

	   Object wo = null;
	   for( int i=0; i<args_.length; i++ )
	   {
		   String a = args_[i];

		   if( a == null || a.equals("") ) continue;

		   if( a.charAt(0)!=optPrefix_ ) continue;
		   a = a.substring(1);
		   if( caseInsensitive_ ) a = a.toLowerCase();
		   // Only an exact match after the prefix is stripped counts, so "-awx" does not match
		   // option "aw".
		   if( ! a.equals(uname) ) continue;

		   if( takesValue )
		   {
			   int n = i+1;
			   // The value is the next entry. A following option, an empty string or the end of
			   // the array means there is no value.
			   String value = ( n < args_.length ) ? args_[n] : null;

			   // A value that starts with the prefix is not taken, so in "-n -5" the "-5" stays as
			   // another option.
			   if( value != null && value.length()>0 && value.charAt(0)!=optPrefix_ ){

				   // a value containing the separator becomes an array of values
				   if( value.indexOf( attributeValueSeparator ) >= 0 ){
					   // Pattern.quote makes the separator literal, so "a+b" with '+' becomes
					   // {"a","b"}.
					   wo = value.split( Pattern.quote( String.valueOf(attributeValueSeparator) ) );
				   }
				   else {
					   wo = value;
				   }
				   // Nulling the value keeps it from being counted as a free parameter or reported
				   // as an option.
				   args_[n] = null;

			   } else if( valueIsObligatory == false ){

				   // An absent optional value is stored as "", which the numeric getters read as
				   // 0.
				   wo = "";
			   }
			   else {

				   if( errors_ == null ) errors_ = new StringBuilder();
				   else errors_.append( "\n" );
				   errors_.append( "No value for option: " + name );
				   // The non-null errors_ makes every later lookup fail. FALSE only makes this
				   // call return true.
				   wo = Boolean.FALSE;

			   }

		   } else {

			   wo = Boolean.TRUE;
		   }
		   argValues_.put( uname, wo );
		   args_[i]=null;

		   // Only the first occurrence is consumed. Repeats stay in args_ and are reported as
		   // duplicates at lookup.
		   break;
	   }

	   if( showInUsage )
	   {
		   StringBuffer buf = new StringBuffer();
		   for(int s=0; s<col; s++) buf.append( getSpace( columnWidths_[s]) );
		   buf.append(optPrefix_+name);
		   // Example with widths {3,16,10}, col 1 and name "aw": 3 spaces, then "-aw", then 16-2-1
		   // = 13 spaces, so the comment starts at column 3+16 = 19.
		   int diff = (columnWidths_[col] - nlen -1);
		   if( diff > 0 ) buf.append( getSpace(diff) );
		   else buf.append(' ');
		   buf.append( comment );
		   usage_.add( buf.toString() );
	   }

	   return wo != null;
   }

   public void set( String name, boolean takesValue, boolean valueIsObligatory, String comment, int spalte )
   {
      set( name, takesValue, valueIsObligatory, attributeValueSeparator_, comment, spalte, true );
   }

   /**
    * In this overload an option that takes a value always requires it.
    */
   public void set( String name, boolean takesValue, String comment, int spalte )
   {
      set( name, takesValue, takesValue, attributeValueSeparator_, comment, spalte, true );
   }

   public void set( String name, boolean takesValue, boolean valueIsObligatory, String comment, boolean showInUsage )
   {
      set( name, takesValue, valueIsObligatory, attributeValueSeparator_, comment, 1, showInUsage );
   }

   public void set( String name, boolean takesValue, boolean valueIsObligatory, String comment )
   {
      set( name, takesValue, valueIsObligatory, attributeValueSeparator_, comment, 1, true );
   }


   public void set( String name, boolean takesValue, String comment, boolean showInUsage )
   {
      set( name, takesValue, takesValue, attributeValueSeparator_, comment, 1, showInUsage );
   }

   public void set( String name, boolean takesValue, String comment )
   {
      set( name, takesValue, takesValue, attributeValueSeparator_, comment, 1, true );
   }

   public void set( String name, String comment, int col )
   {
      set( name, false, false, attributeValueSeparator_, comment, col, true );
   }

   public void set( String name, String comment )
   {
      set( name, false, false, attributeValueSeparator_, comment, 1, true );
   }

   public void set( String name, String comment, boolean showInUsage )
   {
      set( name, false, false, attributeValueSeparator_, comment, 1, showInUsage );
   }

   /**
    * Adds a plain text line to the usage, indented by the first col column widths; col 0 adds no
    * indent.
    */
   public void set( String text, int col, boolean showInUsage )
   {
      if( !showInUsage ) return;
      StringBuilder buf = new StringBuilder();
      if( col > 0 )
      {
         for(int s=0; s<col; s++) buf.append( getSpace( columnWidths_[s]) );
      }
      usage_.add( buf.toString() + text );
   }

   public void set( String text, int col )
   {
      set( text, col, true );
   }

   public void set( String text )
   {
      set( text, 0, true );
   }

   private Object getValueForArg( String name )
   {
      // Runs on every lookup. Any leftover option or recorded error prints messages and the usage,
      // and the lookup then returns null.
      if( checkUnknownOptions() ){
         usage();
         return null;
      }
      return argValues_.get( caseInsensitive_ ? name.toLowerCase() : name );
   }

   public String get( int pos )
   {
      for( int i=0; i<args_.length; i++ ) {
		  // Short-circuiting means pos-- runs only for free parameters, so pos counts down across
		  // them alone. Example: {null,"a",null,"b"} with pos 1 returns "b". This lookup skips the
		  // unknown-option check.
		  if( args_[i] != null && !args_[i].startsWith("-") && pos-- == 0 ) return args_[i];
	  }
      return null;
   }

   public Object get( String name ){
      return getValueForArg( name );
   }

   public Object get( String name, Object defolt )
   {
      Object erg = getValueForArg(name);
      return erg != null ? erg : defolt;
   }
   public String getString( String name, String defolt )
   {
      Object erg = getValueForArg(name);
      if( erg instanceof String )    return (String)erg;
      // A split value yields its first element. A flag's Boolean falls back to the default.
      if( erg instanceof String[] ){ String[] ss = (String[])erg; return ss[0]; }
      return defolt;
   }

   public String getString( String name ) { return getString(name, null); }

   public Integer getInteger( String name )
   {
      String s = getString(name, null);
      // An empty value reads as 0. Text that is not a number throws NumberFormatException, in
      // every numeric getter below as well.
      return s==null ? null : s.equals("") ? 0 : Integer.valueOf(s);
   }
   public Integer getInteger( String name, Integer defolt )
   {
      String s = getString(name, null);
      return s==null ? defolt : s.equals("") ? Integer.valueOf(0) : Integer.valueOf(s);
   }
   public int getInteger( String name, int defolt )
   {
      String s = getString(name, null);
      return s==null ? defolt : s.equals("") ? 0 : Integer.parseInt(s);
   }

   public Double getDouble( String name )
   {
      String s = getString(name, null);
      return s==null ? null : s.equals("") ? 0d : Double.valueOf(s);
   }
   public Double getDouble( String name, Double defolt )
   {
      String s = getString(name, null);
      return s==null ? defolt : s.equals("") ? Double.valueOf(0d) : Double.valueOf(s);
   }
   public double getDouble( String name, double defolt )
   {
      String s = getString(name, null);
      return s==null ? defolt : s.equals("") ? 0 : Double.parseDouble(s);
   }

   public Float getFloat( String name )
   {
      String s = getString(name, null);
      return s==null ? null : s.equals("") ? 0f : Float.valueOf(s);
   }
   public Float getFloat( String name, Float defolt )
   {
      String s = getString(name, null);
      return s==null ? defolt : s.equals("") ? Float.valueOf(0f) : Float.valueOf(s);
   }
   public float getFloat( String name, float defolt )
   {
      String s = getString(name, null);
      return s==null ? defolt : s.equals("") ? 0 : Float.parseFloat(s);
   }


   public String[] getStringArray( String name, String[] defolt )
   {
	   Object erg = getValueForArg(name);
	   if( erg instanceof String[] )    return (String[])erg;
	   // A single value is wrapped in a one-element array.
	   if( erg instanceof String    ){  String[] ss = new String[1]; ss[0] = (String)erg; return ss; }
	   return defolt;
   }

   public String[] getStringArray( String name ) { return getStringArray(name, null); }


   public boolean getBoolean( String name ) {
      Object erg = getValueForArg(name);
      // Boolean.TRUE is stored only for flags. A missing obligatory value also sets errors_, which
      // makes the lookup return null, so this is true only for a flag that was given.
      return erg instanceof Boolean;
   }

   public boolean exist( String name ) {
      return getValueForArg(name) != null;
   }

   public boolean existArguments() {
      // Ignores errors and unknown options, unlike exist().
      return argValues_.size() > 0;
   }

   public void usage() {
     for( String s : usage_ ) usageWriter_.println( s );
      usageWriter_.flush();
   }

   /**
    * Declared after usage() but still initialized with the other fields before any constructor
    * body runs.
    */
   private PrintWriter usageWriter_ = new PrintWriter(System.out);

   public void setUsageWriter(PrintWriter w)
   {
      usageWriter_ = w;
   }

   public void usage(PrintStream ps) {
	   // Unlike usage(), this does not flush.
	   for(String s : usage_) ps.println(s);
   }


   // reports options left unconsumed by set() and collected value errors
   private boolean checkUnknownOptions()
   {
      boolean flag = false;

      // Any option still in args_ was never consumed by set(). If its name as written is stored,
      // it repeats an option that was matched; otherwise it was never declared.
      for( int i=0; i<args_.length; i++ ){

         String a = args_[i];
         if( a == null || a.isEmpty() || a.charAt(0) != optPrefix_ ) continue;

         flag=true;
         if( argValues_.get( a.substring(1) ) != null ){

            System.err.println( "Duplicate option: " + a );

         } else {

            System.err.println( "Unknown option: " + a );
         }
      }

      if( errors_ != null ){

         System.err.println( errors_.toString() );
           	flag = true;
      }
        return flag;
   }

   private boolean optionAlreadyDefined( String name )
   {
      // Registers the name the first time it is seen, so this call both checks and records.
      String n = caseInsensitive_ ? name.toLowerCase() : name;

      if( params_.contains(n) ){

         System.err.println( "Duplicate definition of option: " + name + "." );
           	return true;
      }

      params_.add(n);
      return false;
   }

   public static void main(String[] args){
      
      // Declares three options case-insensitively. Each get() runs the leftover-option check and
      // prints the usage when something is wrong.
      MainArgs ma = new MainArgs(args, true);
      ma.set("MainArgs-main(), ein paar Pruefungen");
      ma.set("");
      ma.set("Die Optionen:");
      ma.set("aow", true, true , "Attribut mit obligatorischem Wert", 1);
      ma.set("aw",  true, false, "Attribut mit optionalem Wert", 1);
      ma.set("ab",  "Boolsches Attribut", 1);

      ma.get("aow");
      ma.get("aw");
      ma.get("ab");
   }


}
