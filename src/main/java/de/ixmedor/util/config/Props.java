/*
 * Holds a configuration as a java.util.Properties of flat keys, plus named child Props
 * ("components") and an optional parent Props that answers keys missing here. The Builder reads
 * JSON, XML or plain properties text, choosing the parser from the content. build() then runs
 * resolveStructure, which moves slash keys into components and loads files named by "inherit",
 * "name/" or "name-properties" keys. Reads pass through getValue: a slash path goes to a
 * component, otherwise own keys, then the parent; marker-delimited inner references and $VAR /
 * ${VAR} references are then expanded. toString renders three formats in three structures; store
 * writes them to files and tracks changes with a modified flag.
 */
package de.ixmedor.util.config;

import de.ixmedor.util.collection.Pair;
import de.ixmedor.util.io.IO;
import de.ixmedor.util.io.NIO;
import de.ixmedor.util.jmx.JMX;
import de.ixmedor.util.loader.ResourceLoader;
import de.ixmedor.util.stringing.Stringing;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable and Cloneable; the file and shutdown hook are transient, and clone copies
 * properties and components deeply.
 */
public class Props implements Serializable, Cloneable, PropsMBean {

  /**
   * Shared by all instances for undefined-variable warnings, the "log" key dump in the builders
   * and shutdown store errors.
   */
  private static final Log log_= LogFactory.getLog(Props.class); 
	
  private static final long serialVersionUID= 1L;

  /**
   * Used as the header line of rendered output, the default file name in ensureFile, the MBean
   * name and the "inherit" value written for children.
   */
  private String comment_;
  /**
   * May be the same object the Builder was given through using(...), so writes can show up in
   * another Props; asParent layers it over defaults.
   */
  private Properties properties_;	
  /**
   * Fallback for getValue and existsSubProps and the source of the directory for relative file
   * lookups; resolveStructure and setSubProps point components at their owner.
   */
  private Props superProps_;
  /**
   * Not serialized, so a deserialized Props has no file until store derives one from comment_.
   */
  private transient File file_;
  /**
   * When true, the typed getters write their default back through set, which also raises the
   * modified flag.
   */
  private boolean saveDefaultIfKeyIsMissing_;
  /**
   * The Builder defaults this to true; the public map constructor leaves it false.
   */
  private boolean resolveEnvVariablesWhenGetting_;
	/**
	 * Covers only this level's keys and component slots; isModified() also asks each component.
	 */
	private boolean isModified_ = false;
	/**
	 * The registered shutdown hook, kept so storeAtShutdown(false) can remove it and so only one
	 * is ever added.
	 */
	private transient Thread storeThread_;
	

  /**
   * Charset does not implement Serializable, so it is transient and readObject resets it to UTF-8,
   * dropping any other charset.
   */
  private transient Charset charset_= Charset.forName("UTF-8");

  /**
   * Keyed by component name; JSON arrays of objects produce numbered keys such as "srv#1" and
   * "srv#2".
   */
  private Map<String, Props> components_;

  /**
   * Each format is identified purely by file-name suffix, tried in declaration order PLAIN, XML,
   * JSON wherever values() is looped.
   */
  public enum StorageFormat {
    PLAIN(".properties"), XML(".xml"), JSON(".json");
    private String ext_;

    private StorageFormat(String ext) {
      ext_= ext;
    }

    String getExtension() {
      return ext_;
    }

    /**
     * Suffix test only, e.g. "a.json" is true and "a.txt" is false.
     */
    static boolean hasExtension(String name) {
      for (StorageFormat sf : StorageFormat.values())
        if (name.endsWith(sf.getExtension()))
          return true;
      return false;
    }
    
    static boolean hasExtension(File f) {
      return hasExtension(f.getName());
    }

    /**
     * "conf.xml" with JSON becomes "conf.json", "conf" becomes "conf.json", and an unknown suffix
     * is kept, so "my.conf" becomes "my.conf.json".
     */
    File adjustExtension(File f) {
      String name= f.getName();
      if (name.endsWith(ext_))
        return f;
      if (hasExtension(f))
        return new File(f.getParentFile(), name.substring(0, name.lastIndexOf('.')) + ext_);
      return new File(f.getParentFile(), name+ext_);
    }
  }
  
  /**
   * FLAT puts all keys, component keys as slash paths, in one document; DISTRIBUTED writes own
   * keys plus one "name/" entry per component pointing at its file; INTERNAL nests components and
   * is rendered only as JSON.
   */
  public enum StorageStructure {
    FLAT, INTERNAL, DISTRIBUTED
  }
  
  private StorageFormat  storageFormat_=StorageFormat.PLAIN;
  private StorageStructure storageStructure_=StorageStructure.FLAT;
   
  /**
   * Restores the transient charset after default deserialization; the file and hook stay null.
   */
  private void readObject(ObjectInputStream in)
  throws IOException, ClassNotFoundException {
   in.defaultReadObject();
   charset_= Charset.forName("UTF-8");
  }
  
  /**
   * Applied to entry values when rendering XML; each of the three characters maps to its entity,
   * so "a<b" becomes "a&lt;b".
   */
  private static String encodeForXMLText(String s) {
    StringBuilder b= new StringBuilder();
    String from = "&<>";
    String to[]= {"&amp;", "&lt;", "&gt;"};
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      int p = from.indexOf(c);
      if (p > -1)
        b.append(to[p]);
      else
        b.append(c);
    }
    return b.toString();
  }
  
  /**
   * Walks up the parent chain to the first Props that has a file; null makes getPropertyFile skip
   * the directory step.
   */
  private File getSubPropsDirectory() {
    if (file_ != null) return file_.getParentFile();
    if (superProps_ != null) return superProps_.getSubPropsDirectory();
    return null;
  }
  
  /**
   * Turns the raw loaded keys into structure. keys() enumerates only this layer, not asParent
   * defaults. Matched keys are collected and removed after the loop rather than while enumerating.
   * Each component, including newly loaded ones, is then pointed at this Props and resolved in
   * turn, so the whole tree is processed exactly once from the top.
   */
  private void resolveStructure() throws FileNotFoundException, IOException {
    Set<String> removables= new HashSet<String>();
    Enumeration<Object> en= properties_.keys();
    while (en.hasMoreElements()) {
      String key= (String) en.nextElement();
      // The value names a file looked up relative to this Props' directory; the parent is built
      // fully, including its own resolution, and replaces any earlier parent.
      if ("inherit".equals(key)) {
        String value= properties_.getProperty(key);
        File f= getPropertyFile(value, getSubPropsDirectory());
        superProps_= new Builder().charset(charset_).comment(value).load(f).build();
        removables.add(key);
        continue;
      }
      int s= key.indexOf('/');
      // A slash that is neither absent nor last: "db/url" moves "url" into component "db", while
      // "db/" falls through to the file-reference branch.
      if (s > -1 && s < key.length() - 1) {
        String top= key.substring(0, s);
        Props p= components_.get(top);
        if (p == null) {
          // Created without resolution; the loop at the end of this method resolves it.
          components_.put(top, p= builder().comment(top).subOf(this).buildNonResolving());
        }
        p.set(key.substring(s + 1), properties_.getProperty(key));
        removables.add(key);
      } else if (key.endsWith("/") || key.endsWith("-properties")) {
        int suffixLen;
        if (key.endsWith("/")) {
          suffixLen= 1;
        } else if (key.endsWith("-properties")) {
          // Eleven is the length of "-properties".
          suffixLen= 11;
        } else {
          continue;
        }
        // A file reference means this Props was written distributed, so store() will write
        // components to their own files again.
        storageStructure_= StorageStructure.DISTRIBUTED;
        String value= properties_.getProperty(key);
        String keyPure= key.substring(0, key.length() - suffixLen);
        // An empty value falls back to the bare name, e.g. "db/=" or "db-properties=" looks up
        // "db" with each known extension.
        File f= getPropertyFile(value != null && !value.isEmpty() ? value : keyPure, getSubPropsDirectory());
        Props sub= new Builder().charset(charset_).comment(keyPure).load(f).subOf(this).buildNonResolving();
        // A component already built from slash keys is merged with the file contents without
        // overwriting its existing values.
        if (components_.containsKey(keyPure))
          components_.get(keyPure).add(sub, false);
        else
          components_.put(keyPure, sub);
        removables.add(key);
      }
    }

    for (String key : removables)
      properties_.remove(key);

    // Setting the parent before recursing lets a component's own "inherit" key replace it.
    for (Props sub : components_.values()) {
      sub.superProps_= this;
      sub.resolveStructure();
    }
  }

  /**
   * Strips only a known suffix: "app.json" gives "app", "app.cfg" stays unchanged.
   */
  private static String getFileNameSansExtension(File f) {
  	String name= f.getName();
    for (StorageFormat sf : StorageFormat.values()) {
    	if (name.endsWith(sf.getExtension()))
    		return name.substring(0, name.lastIndexOf('.'));
    }
    return name;
  }
  
  /**
   * Search order: relative to dir unless the name starts with a slash or backslash, then as a
   * plain path, then as a resource via ResourceLoader. A name without a known suffix tries
   * ".properties", ".xml" and ".json" in that order at each step, and the first existing match
   * wins.
   */
  private static File getPropertyFile(String name, File dir) throws FileNotFoundException {

    File f;
    if (dir != null) {
      if ("/\\".indexOf(name.charAt(0)) < 0) {
        if (StorageFormat.hasExtension(name)) {
          if ((f= new File(dir, name)).exists())
            return f;
        } else {
          for (StorageFormat sf : StorageFormat.values()) {
            if ((f= new File(dir, name+sf.getExtension())).exists())
              return f;
          }
        }
      }
    }

    if (StorageFormat.hasExtension(name)) {
      if ((f= new File(name)).exists())
        return f;
    } else {
      for (StorageFormat sf : StorageFormat.values()) {
        if ((f= new File(name+sf.getExtension())).exists())
          return f;
      }
    }

    if (StorageFormat.hasExtension(name)) {
      if ((f= ResourceLoader.getResourceFile(name)) != null)
        return f;
    } else {
      for (StorageFormat sf : StorageFormat.values()) {
        if ((f= ResourceLoader.getResourceFile(name+sf.getExtension())) != null)
          return f;
      }
    }

    // Reached when none of the three steps finds anything.
    throw new FileNotFoundException("Properties file with name \"" + name + "\" not found.");
  }

  /**
   * Missing variables are logged as warnings, and the caller's default is used instead.
   */
  private static String getEnvVarValueFor(String name, String defolt) {
  	String v= System.getenv(name);
  	if (v != null) return v;
  	log_.warn("Undefined environment variable \"" + name + "\".");
  	return defolt;
  }

  /**
   * Single pass over v. A backslash copies the next character literally and a trailing one is
   * dropped. The mark starts a name of letters, digits and underscores, and pOpen right after it
   * starts a braced name. Inside braces, characters after the name are discarded up to pClose:
   * "${A-B}" yields only A's value. Unknown variables become the text "null". Example: "$HOME/x"
   * gives HOME's value followed by "/x".
   */
  private static String resolveEnvVariableReferences(String v,  char leadingMark, char pOpen, char pClose) {
  	// Without any mark the text is returned as is, so backslashes survive only in values that
  	// contain no mark.
  	if (v.indexOf(leadingMark) < 0) return v;
  	StringBuilder b= new StringBuilder(); 
  	StringBuilder bev= null; // buffer for reference to environment variable (non null until either $ or ${...} was closed) 
  	boolean inParenthesis= false;
  	int i=0;
  	while (i < v.length()) {
  		char c= v.charAt(i);
  		if (c == '\\') {
  			if (i == v.length()-1)
  			  break;
  			c= v.charAt(++i);
  		} else if (c == leadingMark && !inParenthesis) {
  			if (bev != null) {
  				if (bev.length() != 0)
  					b.append(getEnvVarValueFor(bev.toString(), "null"));
  				bev= null;
  			}
  			// A lone mark at the end of the text is dropped.
  			if (i == v.length()-1)
  			  break;
  			bev=new StringBuilder();
  			if (v.charAt(i+1) == pOpen) {
  				inParenthesis= true;
  				i++;
  			}
  			i++;
  			continue;
  		} else if (inParenthesis && c == pClose) {
  			if (bev != null) {
  				if (bev.length() != 0)
  					b.append(getEnvVarValueFor(bev.toString(), "null"));
  				bev= null;
  			}
  			inParenthesis= false;
  			i++;
  			continue;
  		}
  		if (bev != null) {
  			if (Character.isAlphabetic(c) || Character.isDigit(c) || c=='_') { // part of environment variable name... 
  				bev.append(c);
  			} else { // end of environment variable name...
  				if (bev.length() != 0) {
  					b.append(getEnvVarValueFor(bev.toString(), "null"));
  				}
  				bev= null;
  				if (!inParenthesis)
  					b.append(c); 
  			}
  		} else if (!inParenthesis)
      	b.append(c);
  		i++;
  	}
  	// Flushes a name that runs to the end of the text, e.g. "x$USER".
  	if (bev != null && bev.length() != 0) {
			b.append(getEnvVarValueFor(bev.toString(), "null"));
		}
	  return b.toString();
  }

  /**
   * Uses the shell-style syntax $NAME and ${NAME}.
   */
  private static String resolveEnvVariableReferences(String v) {
  	return resolveEnvVariableReferences(v, '$', '{', '}');
  }
  
  
  /**
   * Stores the Builder's Properties and component map without copying them, so a Builder built
   * twice yields Props sharing that state.
   */
  private Props(Properties p, Map<String, Props> components, String comment, Charset charset, File out,
      StorageFormat storageformat, StorageStructure storageStructure, boolean resolveEnvVariablesWhenGetting, Props superProps) {
    properties_= p;
    components_= components;
    if (comment != null)
      comment_= comment;
    charset_= charset;
    file_= out;
    storageFormat_= storageformat;
    storageStructure_= storageStructure;
    resolveEnvVariablesWhenGetting_= resolveEnvVariablesWhenGetting;
    superProps_ = superProps;
  }

  /**
   * Copies the map's entries but runs no structure resolution, so slash keys stay flat and are
   * still found by their literal key in getValue; environment expansion is off.
   */
  public Props(Map<Object, Object> map) {
    properties_= new Properties();
    properties_.putAll(map);
    components_= new HashMap<String, Props>();
  }

  /**
   * Collects properties, components and metadata; every load merges into the same Properties, and
   * the format detected by the last load is kept. Set charset before loading, because loading
   * decodes with it immediately.
   */
  public static class Builder {
    private String comment_;
    private Charset charset_= Charset.forName("UTF-8");
    private Properties properties_;
    private Props superProps_;
    private File file_;
    private StorageFormat format_= StorageFormat.PLAIN;
    private StorageStructure structure_= StorageStructure.FLAT;
    private boolean resolveEnvVariablesWhenGetting_= true;
    private Map<String, Props> components_= new HashMap<String, Props>();

    /**
     * Later loads write into p itself.
     */
    public Builder using(Properties p) {
      properties_= p;
      return this;
    }
    
    /**
     * Shares p's Properties object, so later sets on either Props are visible in both; p's
     * components are not taken.
     */
    public Builder using(Props p) {
      properties_= p.properties_;
      return this;
    }
    
    /**
     * New keys go into a fresh layer while lookups fall back to the previous one; remove and size
     * see only the new layer.
     */
    public Builder asParent() {
    	if (properties_ == null)
    		throw new IllegalStateException("Not allowed without defined parent Props.");
    	properties_ = new Properties(properties_);
    	return this;
    }

    public Builder comment(String v) {
      comment_= v;
      return this;
    }

    public Builder charset(Charset v) {
      charset_= v;
      return this;
    }

    public Builder subOf(Props p) {
      superProps_= p;
      return this;
    }
    
    public Builder resolveEnvVariablesWhenGetting(boolean value) {
    	resolveEnvVariablesWhenGetting_ = value;
    	return this;
    }

    /**
     * A leading '<' selects XML; otherwise JSON is tried and any JSONException falls back to the
     * plain properties parser, so "a=1" is read as plain.
     */
    public Builder loadText(String text) throws IOException {
      if (text == null)
        return this;
      if (properties_ == null)
        properties_= new Properties();
      if (text.charAt(0) != '<') {
        try {
          this.load(new JSONObject(text));
          format_= StorageFormat.JSON;
          return this;
        } catch (JSONException x) {
          properties_.load(new StringReader(text));
          format_= StorageFormat.PLAIN;
          return this;
        }
      } else {
        properties_.loadFromXML(new ByteArrayInputStream(text.getBytes()));
        format_= StorageFormat.XML;
        return this;
      }
    }

    /**
     * Reads the whole stream, decodes it with charset_ only to detect the format, and gives XML
     * the raw bytes so the parser follows the document's own encoding.
     */
    public Builder load(InputStream in) throws IOException {
      if (in == null)
        return this;
      if (properties_ == null)
        properties_= new Properties();
      byte[] bytes= IO.readBytes(in, 1024);
      String text= new String(bytes, charset_);
      if (!text.startsWith("<")) {
        try {
          load(new JSONObject(text));
          format_= StorageFormat.JSON;
          return this;
        } catch (JSONException x2) {
          properties_.load(new StringReader(text));
          format_= StorageFormat.PLAIN;
          return this;
        }
      } else {
        properties_.loadFromXML(new ByteArrayInputStream(bytes));
        format_= StorageFormat.XML;
        return this;
      }
    }

    /**
     * Records the file and, if no comment was set earlier, uses the file name without its suffix
     * as the comment.
     */
    public Builder load(File f) throws FileNotFoundException, IOException {
      if (f == null)
        return this;
      file_= f;
      if (comment_==null)
      	comment_= getFileNameSansExtension(f);
      try (InputStream in= new BufferedInputStream(new FileInputStream(f))) {
        return load(in);
      }
    }
    
    /**
     * A missing file leaves the builder's properties unchanged, but load(File) has already
     * recorded the file and comment, so a later store() writes to that path.
     */
    public Builder loadIfExists(File f) throws IOException {
    	try {
    		return load(f);
    	} catch (FileNotFoundException x) {
    		return this;
    	}
    }
    
    /**
     * A file that opens is used first; otherwise the name is looked up as a resource, in which
     * case no file is recorded.
     */
    public Builder loadFileOrResource(String name) throws IOException {
    	if (name == null)
        return this;
    	InputStream in= null;
    	try {
    		File f= new File(name);
    		in= new FileInputStream(f);
    		file_= f;
        if (comment_==null)
        	comment_= getFileNameSansExtension(f);
    	} catch (FileNotFoundException x) {
    		in= null;
    	}
    	if (in == null) {
    	  if ((in= ResourceLoader.getResourceAsStream(name)) == null)
    	    throw new FileNotFoundException("Failed to load properties from file/resource named \"" + name + "\".");
    	}
      return load(in);
    }
    
    public Builder loadResource(String name) throws IOException {
      if (name == null)
        return this;
      InputStream in= ResourceLoader.getResourceAsStream(name);
      if (in == null)
        throw new FileNotFoundException("Failed to load properties from file/resource named \"" + name + "\".");
      return load(in);
    }
    
    /**
     * Resolves the name against clazz through ResourceLoader; a missing resource raises
     * FileNotFoundException.
     */
    public Builder load(String name, Class<?> clazz) throws IOException {
      if (name == null)
        return this;
      InputStream in= ResourceLoader.getResourceAsStream(name, clazz);
      if (in == null)
        throw new FileNotFoundException("Failed to load properties from resource named \"" + name + "\".");
      return load(in);
    }
    
    /**
     * Maps JSON onto properties and components. Strings become values, except "_comment", which
     * becomes the comment. Numbers and booleans are stored as text. Nested objects become
     * unresolved components. Arrays either become numbered components or one ";"-joined value,
     * e.g. {"ports":[80,443]} gives ports="80;443". Any other value type, including JSON null,
     * raises IllegalArgumentException.
     */
    public Builder load(JSONObject jo) throws FileNotFoundException, IOException {
      if (jo == null)
        return this;
      if (properties_ == null)
        properties_= new Properties();
      format_= StorageFormat.JSON;

      if (jo.length() > 0) {

        for (String key : JSONObject.getNames(jo)) {
          Object o= jo.get(key);
          if (o instanceof String) {
            if (key.equals("_comment")) {
              comment_ = (String) o;
            } else
              properties_.setProperty(key, (String) o);
          } else if (o instanceof Long || o instanceof Integer || o instanceof Double || o instanceof Boolean) {
            properties_.setProperty(key, o.toString());
          } else if (o instanceof JSONObject) {
            components_.put(key, new Builder().charset(charset_).load((JSONObject) o).buildNonResolving());
          } else if (o instanceof JSONArray) {
            JSONArray ja= (JSONArray) o;
            if (ja.length() != 0) {
              StringBuilder b= null;
              for (int i= 0; i < ja.length(); i++) {
                Object v= ja.get(i);
                // Object elements become components "key#1", "key#2" and so on, the numbering that
                // getListOfSubProps and isMultiSubProps read.
                if (v instanceof JSONObject) {
                  components_.put(key + "#"+(i+1), new Builder().charset(charset_).load((JSONObject) v).buildNonResolving());
                } else if (v instanceof JSONArray) {
                  throw new IllegalArgumentException("JSON-formatted properties contains key \"" + key
                      + "\" with array containing a value of unhandled type " + v.getClass());
                } else {
                  if (b == null)
                    b= new StringBuilder();
                  else
                    b.append(";");
                  b.append(String.valueOf(v));
                }
              }
              // A mixed array keeps both results: object elements as components and scalar
              // elements joined under the key.
              if (b != null)
              	properties_.setProperty(key, b.toString());
            }
          } else {
              throw new IllegalArgumentException("JSON-formatted properties contains key \"" + key
                  + "\" having value of unhandled type " + o.getClass());
          }
        }
      }
      return this;
    }

    /**
     * Goes through propertyNames, so defaults held inside p are flattened into this builder.
     */
    public Builder load(Properties p) {
      if (p == null)
        return this;
      if (properties_ == null)
        properties_= new Properties();
      Enumeration<?> en= p.propertyNames();
      while (en.hasMoreElements()) {
        String key= (String) en.nextElement();
        properties_.setProperty(key, p.getProperty(key));
      }
      return this;
    }

    /**
     * Component clones are independent of p, but p's parent and file are not carried over.
     */
    public Builder load(Props p) {
      if (p == null)
        return this;
      load(p.getProperties());
      for (Map.Entry<String, Props> me : p.components_.entrySet()) {
        components_.put(me.getKey(), me.getValue().clone());
      }
      return this;
    }

    public Builder load(Map<?, ?> m) {
      if (m == null)
        return this;
      if (properties_ == null)
        properties_= new Properties();
      properties_.putAll(m);
      return this;
    }

    /**
     * Runs resolveStructure; a "log" key that reads as true dumps the result to the log.
     */
    public Props build() throws FileNotFoundException, IOException {
      if (properties_ == null)
        properties_= new Properties();
      Props p= new Props(properties_, components_, comment_, charset_, file_, format_, structure_, resolveEnvVariablesWhenGetting_, superProps_);
      p.resolveStructure();
      if (p.get("log", false))
      	log_.info(p.toString());
      return p;
    }
    
    /**
     * Skips resolveStructure; used for components whose owner resolves them later.
     */
    public Props buildNonResolving() {
      if (properties_ == null)
        properties_= new Properties();
      Props p= new Props(properties_, components_, comment_, charset_, file_, format_, structure_, resolveEnvVariablesWhenGetting_, superProps_);
    	if (p.get("log", false))
    		log_.info(p.toString());
      return p;
    }
  }
  
  public static Builder builder() {
    return new Builder();
  }
  
  /**
   * Writing M for the marker character (char 0x2665), "xMhostMy" with host=h becomes "xhy". The
   * key is looked up through this Props, including components and parents, without environment
   * expansion. A missing key inserts "null". Replacement repeats until no complete pair is left,
   * and an unpaired marker is left as is.
   */
  private String resolveInnerReferences(String value) {
  	int p;
  	while ((p= value.indexOf((char)0x2665)) > -1) {
  		int q;
  		if ((q= value.indexOf((char) 0x2665, p+1)) > -1) {
  			value= value.substring(0, p) + getValue(value.substring(p+1, q), false) + value.substring(q+1);
  		} else {
  			break;
  		}
  	}
  	return value;
  }
  
  /**
   * A slash path goes to the named component when it exists; otherwise the whole key is looked up
   * here and then up the parent chain. Only a value found at this level has its inner references
   * and, if requested, environment references expanded.
   */
  private String getValue(String key, boolean resolveEnvVariables) {
    int s= key.indexOf('/');
    if (s > -1 && s < key.length() - 1) {
      Props p= components_.get(key.substring(0, s));
      if (p != null)
        return p.getValue(key.substring(s + 1), resolveEnvVariables);
    }
    String value= properties_.getProperty(key);
    if (value == null) {
      if (superProps_ != null)
        return superProps_.getValue(key, resolveEnvVariables);
      return null;
    }
    value= resolveInnerReferences(value);
    return resolveEnvVariables ? resolveEnvVariableReferences(value) : value;
  }

  /**
   * Used by getAttributes with an empty default.
   */
  private String getValue(String key, String defolt, boolean resolveEnvVariables) {
    String ret= getValue(key, resolveEnvVariables);
    if (ret != null)
      return ret;
    if (defolt != null && saveDefaultIfKeyIsMissing_)
      set(key, defolt);
    return defolt;
  }
  
  /**
   * Environment expansion follows resolveEnvVariablesWhenGetting_; all typed getters below go
   * through here.
   */
  public String get(String key) {
    return getValue(key, resolveEnvVariablesWhenGetting_);
  }

  /**
   * The default is stored only when saving is enabled, which also marks the Props modified.
   */
  public String get(String key, String defolt) {
    String ret= get(key);
    if (ret != null)
      return ret;
    if (defolt != null && saveDefaultIfKeyIsMissing_)
      set(key, defolt);
    return defolt;
  }
  
  /**
   * A null value removes the key. Slash paths create missing components on the way, and the
   * modified flag is raised only when the stored value actually changes.
   */
  public void set(String key, String value) {
  	if (value == null) {
  		remove(key);
  		return;
  	}
    int s= key.indexOf('/');
    if (s > -1 && s < key.length() - 1) {
      String top= key.substring(0, s);
      Props p= components_.get(top);
      if (p == null) {
        components_.put(top, p= builder().comment(top).subOf(this).buildNonResolving());
      }
      p.set(key.substring(s + 1), value);
    } else {
    	String old= (String) properties_.setProperty(key, value);
    	if (!isModified_)
    		isModified_= old == null || !old.equals(value);
    }
  }
  
  public char[] get(String key, char[] defolt) {
    String ret= get(key);
    if (ret != null)
      return ret.toCharArray();
    if (defolt != null && saveDefaultIfKeyIsMissing_)
      set(key, String.valueOf(defolt));
    return defolt;
  }
  
  /**
   * A present but non-numeric value, such as "" or "1.0", throws NumberFormatException instead of
   * returning the default.
   */
  public int get(String key, int defolt) {
    String v= get(key);
    if (v != null) {
      return Integer.parseInt(v);
    }
    if (saveDefaultIfKeyIsMissing_) 
    	set(key, String.valueOf(defolt));
    return defolt;
  }
  
  public Integer get(String key, Integer defolt) {
    String v= get(key);
    if (v != null) {
      return Integer.valueOf(v);
    }
    if (defolt != null && saveDefaultIfKeyIsMissing_) 
    	set(key, String.valueOf(defolt));
    return defolt;
  }
  
  public void set(String key, int value) {
    set(key, String.valueOf(value));
  }
  
  /**
   * Parsing and the saved text form are both defined by Stringing.
   */
  public int[] get(String key, int[] defolt) {
    String erg= get(key);
    if (erg != null) {
      return Stringing.toIntArray(erg);
    }
    if (defolt != null && saveDefaultIfKeyIsMissing_) 
      set(key, Stringing.toString(defolt));
    return defolt;
  }
  
  public void set(String key, int[] value) {
    set(key, Stringing.toString(value));
  }
    
  public long get(String key, long defolt) {
    String v= get(key);
    if (v != null) {
      return Long.parseLong(v);
    }
    if (saveDefaultIfKeyIsMissing_) 
    	set(key, String.valueOf(defolt));
    return defolt;
  }

  public Long get(String key, Long defolt) {
    String v= get(key);
    if (v != null) {
      return Long.valueOf(v);
    }
    if (defolt != null && saveDefaultIfKeyIsMissing_) 
    	set(key, String.valueOf(defolt));
    return defolt;
  }
  
  public long[] get(String key, long[] defolt) {
    String erg= get(key);
    if (erg != null) {
      return Stringing.toLongArray(erg);
    }
    if (defolt != null && saveDefaultIfKeyIsMissing_) 
      set(key, Stringing.toString(defolt));
    return defolt;
  }
  
  public void set(String key, long value) {
    set(key, String.valueOf(value));
  }
  
  public byte[] get(String key, byte[] defolt) {
    String erg= get(key);
    if (erg != null) {
      return Stringing.toByteArray(erg);
    }
    if (defolt != null && saveDefaultIfKeyIsMissing_) 
      set(key, Stringing.toString(defolt));
    return defolt;
  }
  
  public void set(String key, byte[] value) {
    set(key, Stringing.toString(value));
  }
  
  /**
   * Commas are turned into dots first, so "1,5" reads as 1.5.
   */
  public double get(String key, double defolt) {
    String v= get(key);
    if (v != null) {
      return Double.parseDouble(v.replace(',', '.'));
    }
    if (saveDefaultIfKeyIsMissing_) 
    	set(key, String.valueOf(defolt));
    return defolt;
  }
  
  public Double get(String key, Double defolt) {
    String v= get(key);
    if (v != null) {
      return Double.valueOf(v.replace(',', '.'));
    }
    if (defolt != null && saveDefaultIfKeyIsMissing_) 
    	set(key, String.valueOf(defolt));
    return defolt;
  }

  public double[] get(String key, double[] defolt) {
    String erg= get(key);
    if (erg != null) {
      return Stringing.toDoubleArray(erg);
    }
    if (defolt != null && saveDefaultIfKeyIsMissing_) 
      set(key, Stringing.toString(defolt));
    return defolt;
  }
  
  public void set(String key, double[] value) {
    set(key, Stringing.toString(value));
  }
  
  public void set(String key, double value) {
    set(key, String.valueOf(value));
  }
    
  public float get(String key, float defolt) {
    String v= get(key);
    if (v != null) {
      return Float.parseFloat(v.replace(',', '.'));
    }
    if (saveDefaultIfKeyIsMissing_) 
    	set(key, String.valueOf(defolt));
    return defolt;
  }
  
  public Float get(String key, Float defolt) {
    String v= get(key);
    if (v != null) {
      return Float.valueOf(v.replace(',', '.'));
    }
    if (defolt != null && saveDefaultIfKeyIsMissing_) 
    	set(key, String.valueOf(defolt));
    return defolt;
  }

  public void set(String key, float value) {
    set(key, String.valueOf(value));
  }
    
  /**
   * An empty value counts as missing and yields the default; any value outside the listed words
   * reads as false.
   */
  public boolean get(String key, boolean defolt) {
    String v= get(key);
    if (v != null && !v.isEmpty()) {
      return Stringing.isContainedIn(v, new String[] {"true", "yes", "t", "y"});
    }
    if (saveDefaultIfKeyIsMissing_) 
    	set(key, String.valueOf(defolt));
    return defolt;
  }
  
  public Boolean get(String key, Boolean defolt) {
    String v= get(key);
    if (v != null && !v.isEmpty()) {
      return Stringing.isContainedIn(v, new String[] {"true", "yes", "t", "y"});
    }
    if (defolt != null && saveDefaultIfKeyIsMissing_) 
    	set(key, String.valueOf(defolt));
    return defolt;
  }
  
  public void set(String key, boolean value) {
    set(key, String.valueOf(value));
  }
    
  /**
   * Lookup order for a name without an inner slash: a stored component, then the "name-" prefixed
   * keys gathered into a detached Props, then the parent chain. Last, a file named like the key
   * next to this Props' own file is loaded, fully resolved and cached as a component. A missing
   * intermediate component on a path returns null without consulting parents, and any IOException
   * also yields null.
   */
  public Props getSubProps(String key) {
    int s= key.indexOf('/');
    if (s > -1 && s < key.length() - 1) {
      Props p= components_.get(key.substring(0, s));
      return p == null ? null : p.getSubProps(key.substring(s + 1));
    } else {
      Props p= null;
      // A trailing "/" or "-" is dropped, so "db/", "db-" and "db" name the same component.
      if (key.endsWith("/") || key.endsWith("-"))
        key= key.substring(0, key.length() - 1);
      p= components_.get(key);
      if (p != null)
      	return p;
      if (p == null) {
      	// With keys "db-url" and "db-user" and no component, this returns a new Props holding url
      	// and user; it is built afresh on each call, and changes to it are not written back.
      	p= getAsPropsAttributesHavingPrefix(key+"-", true);
      	if (!p.isEmpty()) {
      		p.comment_= key;
      		return p;
      	}
      }
      if (superProps_ != null) {
        p = superProps_.getSubProps(key);
        if (p != null)
          return p;
      }
      try {
        File f= getPropertyFile(key, file_ != null ? file_.getParentFile() : null);
      	components_.put(key,
        		p= new Builder().charset(charset_).comment(key).load(f).subOf(this).build());
        return p;
      } catch (IOException e) {
      }
    }
    return null;
  }

  public Props getSubProps(String key, Props defolt) {
    Props p= getSubProps(key);
    return p != null ? p : defolt;
  }

  /**
   * The component map's live entry view, so removing through it changes this Props without setting
   * the modified flag.
   */
  public Set<Map.Entry<String, Props>> getSubProps() {
    return components_.entrySet();
  }

  /**
   * Path keys create missing intermediate components. Storing a Props makes this its parent, null
   * removes the slot, and the modified flag uses equals against the previous component.
   */
  public void setSubProps(String key, Props sub) {
    if (key.endsWith("/") || key.endsWith("-"))
      key= key.substring(0, key.length() - 1);
    int s= key.indexOf('/');
    if (s > -1) {
      String top= key.substring(0, s);
      Props p= components_.get(top);
      if (p == null) {
        components_.put(top, p= builder().comment(top).subOf(this).buildNonResolving());
      }
      p.setSubProps(key.substring(s + 1), sub);
    } else {
    	Props old;
      if (sub == null) {
        old= components_.remove(key);
      } else {
      	old= components_.put(key, sub);
        sub.superProps_= this;
      }
      if (!isModified_)
    		isModified_= old == null ? sub != null : !old.equals(sub);
    }
  }
  
  /**
   * Only detects the numbered form produced from JSON arrays.
   */
  public boolean isMultiSubProps(String key) {
    return components_.containsKey(key + "#1");
  }

  /**
   * A plain component wins over a numbered series. The series stops at the first gap, so srv#1,
   * srv#2 and srv#4 give two entries. Both checks also consult parents.
   */
  public List<Props> getListOfSubProps(String key) {
    if (existsSubProps(key)) {
      ArrayList<Props> li= new ArrayList<Props>(1);
      li.add(getSubProps(key));
      return li;
    } else if (existsSubProps(key + "#1")) {
      ArrayList<Props> li= new ArrayList<Props>(3);
      int n= 1;
      do {
        li.add(getSubProps(key + "#" + n));
      } while (existsSubProps(key + "#" + (++n)));
      return li;
    } else
      return Collections.emptyList();
  }

  /**
   * Removes only from this level or the named component; a value still present in a parent or in
   * asParent defaults remains visible to get.
   */
  public void remove(String key) {
    int s= key.indexOf('/');
    if (s > -1) {
      Props p= components_.get(key.substring(0, s));
      if (p != null)
        p.remove(key.substring(s + 1));
    } else
      isModified_= properties_.remove(key) != null || isModified_;
  }

  /**
   * Compares against the resolved value, so environment references are expanded before the match.
   */
  public boolean exists(String key, String value) {
    return value != null && value.equals(get(key));
  }

  public boolean exists(String key) {
    return get(key) != null;
  }

  /**
   * Sees stored components along the parent chain only, not the prefix or file fallbacks that
   * getSubProps also tries.
   */
  public boolean existsSubProps(String key) {
    return components_.containsKey(key) || superProps_ != null && superProps_.existsSubProps(key);
  }

  /**
   * Own names, including asParent defaults, plus component keys as "name/key" when deep; parent
   * keys are not included. The result is sorted, and an empty result is the immutable empty list.
   */
  public List<String> getKeys(boolean deep) {
    List<String> li= new ArrayList<String>(properties_.size());
    Enumeration<String> en=(Enumeration<String>) properties_.propertyNames();
    while (en.hasMoreElements())
      li.add(en.nextElement());
    if (deep) {
      for (Map.Entry<String, Props> me : components_.entrySet()) {
        List<String> subkeys= me.getValue().getKeys(true);
        for (String sk : subkeys) {
          li.add(me.getKey() + "/" + sk);
        }
      }
    }
    if (li.isEmpty())
      return Collections.emptyList();
    Collections.sort(li);
    return li;
  }

  public List<String> getKeys() {
    return getKeys(true);
  }

  /**
   * Deep results include component keys without the component-name prefix and are left unsorted.
   */
  public List<String> getKeysWithPrefix(String p, boolean deep) {
    List<String> li= new ArrayList<String>();
    Enumeration<?> en= properties_.propertyNames();
    while (en.hasMoreElements()) {
      String key= (String) en.nextElement();
      if (key.startsWith(p))
        li.add(key);
    }
   
    if (deep) {
    	for (Props sub : components_.values()) {
    		li.addAll(sub.getKeysWithPrefix(p, true));
    	}
    }

    return li.isEmpty() ? Collections.emptyList() : li;
  }

  public List<String> getKeysWithPrefix(String p) {
    return getKeysWithPrefix(p, false);
  }

  /**
   * Builds a detached Props. With prefix "db-" and removePrefix true, "db-url" is stored as "url",
   * with inner references resolved and environment references left as written.
   */
  private Props getAsPropsAttributesHavingPrefix(String prefix, boolean removePrefix, boolean deep) {
    Props props= builder().charset(charset_).buildNonResolving();
    List<String> keys= getKeysWithPrefix(prefix, deep);
    for (String key : keys) {
      String nk= removePrefix ? key.substring(prefix.length()) : key;
      props.set(nk, getValue(key, false));
    }
    return props;
  }

  private Props getAsPropsAttributesHavingPrefix(String prefix, boolean removePrefix) {
    return getAsPropsAttributesHavingPrefix(prefix, removePrefix, false);
  }
  
  /**
   * Appends (path, value) pairs depth-first, with component keys prefixed by "name/"; values have
   * inner references resolved but not environment ones.
   */
  private List<Pair<String, String>> getAttributes(String prefix, boolean deep, List<Pair<String, String>> li) {
    Enumeration<String> en=(Enumeration<String>) properties_.propertyNames();
    while (en.hasMoreElements()) {
      String key= en.nextElement();
      li.add(new Pair<String, String>(prefix+key, getValue(key, "", false)));
    }
    if (deep) {
      for (Map.Entry<String, Props> me : components_.entrySet()) {
        me.getValue().getAttributes(prefix + me.getKey() + "/", true, li);
      }
    }
    return li;
  }
    
  public List<Pair<String, String>> getAttributes(boolean deep) {
  	return getAttributes("", deep, new ArrayList<>(properties_.size()));
  }
  
  public List<Pair<String, String>> getAttributes() {
  	return getAttributes("", true, new ArrayList<>(properties_.size()));
  }
  
  /**
   * Writes expanded values back through set, so changes raise the modified flag and values from
   * asParent defaults get copied into the own layer.
   */
  public void resolveAllEnvVariables(boolean deep) {
  	Enumeration<String> en=(Enumeration<String>) properties_.propertyNames();
  	while (en.hasMoreElements()) {
  		String key= en.nextElement();
  		String value= properties_.getProperty(key);
  		if (value != null)
  		  set(key, resolveEnvVariableReferences(value));
  	}
  	if (deep) {
      for (Map.Entry<String, Props> me : components_.entrySet()) {
        me.getValue().resolveAllEnvVariables(true);
      }
  	}
  }
  
  public void resolveAllEnvVariables() {
  	resolveAllEnvVariables(true);
  }
  
  /**
   * Values arrive through set with slash paths, so missing components are created on the way.
   * Components already present are merged recursively, and the others are cloned in. With
   * overwrite false, a key visible here through a parent counts as existing and is skipped. Copied
   * values have their inner references frozen as literal text.
   */
  public Props add(Props addition, boolean overwrite) {
    for (Pair<String, String> kv : addition.getAttributes()) {
      if (overwrite || !exists(kv.t_)) {
        set(kv.t_, kv.u_);
      }
    }
    for (Map.Entry<String, Props> me : addition.components_.entrySet()) {
      if (!components_.containsKey(me.getKey())) {
        components_.put(me.getKey(), me.getValue().clone());
      } else {
        components_.get(me.getKey()).add(me.getValue(), overwrite);
      }
    }
    return this;
  }
  
  /**
   * Later arguments overwrite earlier ones; charset and comment come from the first. No arguments
   * give an empty Props.
   */
  public static Props combine(Props... props) {
    try {
      if (props.length == 0)
        return Props.builder().build();
      Props result= Props.builder().charset(props[0].charset_).comment(props[0].comment_).build();
      for (Props p : props)
        result.add(p, true);
      return result;
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Returns the live object, so direct edits bypass modified tracking and structure handling.
   */
  public Properties getProperties() {
    return properties_;
  }

  public void saveDefaultIfKeyIsMissing(boolean value) {
    saveDefaultIfKeyIsMissing_= value;
  }

  public void resolveEnvVariablesWhenGetting(boolean value) {
  	resolveEnvVariablesWhenGetting_= value;
  }

  /**
   * True if this level or any component at any depth has changed; setModified resets only this
   * level.
   */
  public boolean isModified() {
  	if (isModified_) return true;
  	for (Props sub : components_.values())
  		if (sub.isModified())
  			return true;
  	return false;
  }
  
  public void setModified(boolean value) {
  	isModified_= value;
  }
  
  public void setComment(String v) {
    comment_= v;
  }

  public String getComment() {
    return comment_;
  }

  /**
   * Leaves components and the modified flag untouched; size and isEmpty count own keys only.
   */
  public void clear() {
    properties_.clear();
  }

  public int size() {
    return properties_.size();
  }

  public boolean isEmpty() {
    return size() == 0;
  }

  /**
   * Renders this Props. When requested, a temporary "inherit" key holding the parent's comment is
   * added and removed again in finally, which raises the modified flag. Excluded keys are matched
   * against the full slash path. In DISTRIBUTED, each component appears as "name/" with its file
   * path, the form resolveStructure reads back as a file reference.
   */
  public String toString(StorageFormat format, StorageStructure structure, boolean includeReferenceToSuperProps, String... excluded) {
    StringBuilder b;
    if (format == null)
      format= StorageFormat.PLAIN;
    if (structure == null)
      structure= StorageStructure.FLAT;
    try {
      if (superProps_ != null && includeReferenceToSuperProps)
        set("inherit", superProps_.comment_);
      switch (format) {
      case PLAIN:
        b= new StringBuilder();
        if (comment_ != null && !comment_.isEmpty()) {
          b.append("#").append(comment_).append("\n");
        }
        switch (structure) {
        case FLAT:
          for (Pair<String, String> kv : getAttributes()) {
            if (Stringing.isContainedIn(kv.t_, excluded)) continue;
            b.append(kv.t_).append("=").append(kv.u_).append("\n");
          }
          break;
        case DISTRIBUTED:
          for (Pair<String, String> kv : getAttributes(false)) {
            if (Stringing.isContainedIn(kv.t_, excluded)) continue;
            b.append(kv.t_).append("=").append(kv.u_).append("\n");
          }
          for (Map.Entry<String, Props> me : components_.entrySet()) {
            b.append(me.getKey()).append("/");
            if (me.getValue().file_ != null) {
              b.append("=").append(me.getValue().file_.getPath().replace('\\', '/'));
            }
            b.append("\n");
          }
          break;
        case INTERNAL:
          throw new IllegalArgumentException("Structure INTERNAL cannot be combined with format PLAIN.");
        }
        return b.toString();
      case XML:
        b= new StringBuilder();
        b.append("<?xml version=\"1.0\" encoding=\"").append(charset_.name()).append("\" standalone=\"no\"?>\n");
        b.append("<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n");
        b.append("<properties>\n");
        b.append("\t<comment>").append(comment_).append("</comment>\n");
        switch (structure) {
        case FLAT:
          for (Pair<String, String> kv : getAttributes()) {
            if (Stringing.isContainedIn(kv.t_, excluded)) continue;
            b.append("\t<entry key=\"").append(kv.t_).append("\">").append(encodeForXMLText(kv.u_)).append("</entry>\n");
          }
          break;
        case DISTRIBUTED:
          for (Pair<String, String> kv : getAttributes(false)) {
            if (Stringing.isContainedIn(kv.t_, excluded)) continue;
            b.append("\t<entry key=\"").append(kv.t_).append("\">").append(encodeForXMLText(kv.u_)).append("</entry>\n");
          }
          for (Map.Entry<String, Props> me : components_.entrySet()) {
            b.append("\t<entry key=\"").append(me.getKey()).append("/\">");
            if (me.getValue().file_ != null) {
              b.append(me.getValue().file_.getPath().replace('\\', '/'));
            }
            b.append("</entry>\n");
          }
          break;
        case INTERNAL:
          throw new IllegalArgumentException("Structure INTERNAL cannot be combined with format PLAIN.");
        }
        b.append("</properties>\n");
        return b.toString();
      case JSON:
        JSONObject jo= new JSONObject();
        jo.put("_comment", comment_);

        switch (structure) {
        case FLAT:
          for (Pair<String, String> kv : getAttributes()) {
            if (Stringing.isContainedIn(kv.t_, excluded)) continue;
            jo.put(kv.t_, kv.u_);
          }
          break;
        case DISTRIBUTED:
          for (Pair<String, String> kv : getAttributes(false)) {
            if (Stringing.isContainedIn(kv.t_, excluded)) continue;
            jo.put(kv.t_, kv.u_);
          }
          for (Map.Entry<String, Props> me : components_.entrySet()) {
            if (me.getValue().file_ != null) {
              jo.put(me.getKey() + "/", me.getValue().file_.getPath().replace('\\', '/'));
            } else {
              jo.put(me.getKey() + "/", "");
            }
          }
          break;
        case INTERNAL:
          for (Pair<String, String> kv : getAttributes(false)) {
            if (Stringing.isContainedIn(kv.t_, excluded)) continue;
            jo.put(kv.t_, kv.u_);
          }
          for (Map.Entry<String, Props> me : components_.entrySet()) {
            // Each component is rendered the same way and parsed back into a nested object,
            // without its own "inherit" entry.
            jo.put(me.getKey(), new JSONObject(me.getValue().toString(format, structure, false, excluded)));
          }
          break;
        }
        return jo.toString(3);
      }
    } finally {
      if (superProps_ != null && includeReferenceToSuperProps)
        remove("inherit");
    }
    return null;
  }

  public String toString(StorageFormat format, StorageStructure structure, String... excluded) {
    return toString(format, structure, true, excluded);
  }

  /**
   * Plain, flat rendering; this is also what the builders log for the "log" key.
   */
  public String toString() {
    return toString(StorageFormat.PLAIN, StorageStructure.FLAT);
  }
  
  /**
   * Flattened view with slash paths for component keys, built from getAttributes.
   */
  public Map<String, String> toMap() {
    Map<String, String> map= new HashMap<String, String>();
    for (Pair<String, String> kv : getAttributes()) {
      map.put(kv.t_, kv.u_);
    }
    return map;
  }

  /**
   * Properties and components are copied recursively; the parent and file stay shared references,
   * as Object.clone leaves them.
   */
  public Props clone() {
    try {
      Props clone= (Props) super.clone();
      clone.properties_= (Properties) this.properties_.clone();
      clone.components_= new HashMap<String, Props>();
      for (Map.Entry<String, Props> me : this.components_.entrySet()) {
        clone.components_.put(me.getKey(), me.getValue().clone());
      }
      return clone;
    } catch (CloneNotSupportedException x) {
      throw new UnsupportedOperationException("Props cloning not supported.");
    }
  }

  public Props cloneExcept(String... keys) {
    Props clone= this.clone();
    for (String key : keys) {
      clone.remove(key);
    }
    return clone;
  }

  /**
   * Loads and resolves in fully, then stores. The output extension follows the target format, so
   * "a.properties" converted to JSON is written as "a.json".
   */
  public static void convert(File in, File out, StorageFormat targetFormat, StorageStructure targetStructure)
      throws FileNotFoundException, IOException {
    Props p = builder().load(in).build(); 
    p.store(targetFormat, targetStructure, out);
  }

  /**
   * If the format changes, the result gets a new extension and the source file is left in place.
   */
  public static void convert(File f, StorageFormat targetFormat, StorageStructure targetStructure)
      throws FileNotFoundException, IOException {
    convert(f, f, targetFormat, targetStructure);
  }
  
  /**
   * The object name is built from the comment.
   */
  public void publishAsMBean() {
  	JMX.register(this, "de.ixmedor.util.config.Props:name="+comment_);
  }

  /**
   * Copies the resolved value, including any inherited or environment-expanded one, before
   * removing the old key; a key found only in a parent is copied down and the remove has nothing
   * to delete.
   */
  public boolean replaceKey(String key, String replacement) {
  	if (exists(key)) {
  		set(replacement, get(key));
  		remove(key);
  	  return true;
  	}
  	return false;
  }

  /**
   * Works on a snapshot of the deep keys, because replaceKey changes the map. Runs of "-", "_" and
   * "." separate parts, so "db-max_conn.count" becomes "dbMaxConnCount" when lowerCaseFirst is
   * true. A '/' is not a separator, so component paths are kept and routed through set.
   */
  public Props hyphenToCamelCase(boolean lowerCaseFirst) {
  	List<String> keys= new ArrayList<>(this.getKeys());
  	for (String key : keys) {
  		String[] parts= key.split("[-_.]+");
  		StringBuilder b= new StringBuilder();
  		for (String p : parts) {
  			if (p.isEmpty())
  				continue;
  			if (b.length()==0) {
  				b.append( lowerCaseFirst ? Character.toLowerCase(p.charAt(0)) : Character.toUpperCase(p.charAt(0)) );
  			} else {
  				b.append( Character.toUpperCase(p.charAt(0)) );
  			}
  			b.append(p.substring(1));
  		}
  		if (!key.equals(b.toString())) {
  			replaceKey(key, b.toString());
  		}
  	}
  	return this;
  }

  /**
   * Without a file, the name is taken from the comment plus the extension, placed in the parent
   * file's directory or else the working directory; an existing file only gets its extension
   * adjusted.
   */
  private void ensureFile(StorageFormat format, boolean deep) {
    if (file_ == null) {
    	if (superProps_ != null && superProps_.file_ != null) {
        file_= new File(superProps_.file_.getParentFile(), comment_ + format.getExtension());
    	} else {
        file_= new File(comment_ + format.getExtension());
    	}
    } else {
      file_= format.adjustExtension(file_);
    }
    if (deep) {
    	for (Props p : components_.values())
    		p.ensureFile(format, true);
    }
  }
  
  /**
   * Only this level gets a file before rendering. A component without a file is therefore written
   * as a bare "name/" entry and then stored under a name taken from its own comment, using its own
   * format and structure.
   */
  public void store() throws IOException {
    ensureFile(storageFormat_, false);
    NIO.writeText(this.toString(storageFormat_, storageStructure_), file_);
    if (storageStructure_ == StorageStructure.DISTRIBUTED) {
      for (Props p : components_.values()) {
        p.store();
      }
    }
  }

  /**
   * Files are assigned to the whole tree before rendering, so DISTRIBUTED entries carry real
   * paths. The format and structure remain set for later store() calls.
   */
  public void store(StorageFormat format, StorageStructure structure, File f) throws IOException {
    file_= f;
    storageFormat_= format;
    ensureFile(format, true);
    storageStructure_= structure;
    NIO.writeText(this.toString(format, structure), file_);
    if (structure == StorageStructure.DISTRIBUTED) {
      for (Props p : components_.values()) {
        p.store(format, structure);
      }
    }
  }

  public void store(StorageFormat format, StorageStructure structure) throws IOException {
    store(format, structure, file_);
  }
  
  /**
   * Renders nested INTERNAL JSON; that rendering already holds "inherit" as the parent's comment
   * string, which includeSuper replaces with the parent's full object. Builder.load(JSONObject)
   * would read that object back as a component named "inherit".
   */
  public JSONObject toJSONObject(boolean includeSuper) {
    JSONObject jo= new JSONObject(this.toString(StorageFormat.JSON, StorageStructure.INTERNAL));
    if (includeSuper && superProps_ != null)
      jo.put("inherit", superProps_.toJSONObject(true));
    return jo;
  }
  
  public String toJSONString(boolean includeSuper, int indent) {
    return toJSONObject(includeSuper).toString(indent);
  }
  
  /**
   * Adds at most one hook, which calls store() at JVM shutdown whether or not anything changed and
   * logs IOExceptions; false removes it.
   */
  public void storeAtShutdown(boolean yes) {
  	if (yes) {
  		if (storeThread_ == null) {
  	  	Runtime.getRuntime().addShutdownHook( storeThread_= new Thread() {
  			  public void run() {
  					try {
  						store();
  					} catch (IOException e) {
  						log_.error("Error storing Props.", e);
  					}
  			  }
  		  });
  		}
  	} else {
  		if (storeThread_!= null) {
  			Runtime.getRuntime().removeShutdownHook(storeThread_);
  			storeThread_=null;
  		}
  	}
  }
  
  public File getFile() {
  	return file_;
  }
  
  /**
   * Compares own Properties and components recursively; comment, parent, file and format are
   * ignored.
   */
  public boolean equals(Object other) {
  	if (!(other instanceof Props))
  		return false;
  	Props po= (Props)other;
  	if (!properties_.equals(po.properties_))
  		return false;
  	if (!components_.keySet().equals(po.components_.keySet()))
  		return false;
  	for (String k : components_.keySet())
  		if (!components_.get(k).equals(po.components_.get(k)))
  			return false;
  	return true;
  }
  
}
