package de.ixmedor.util.localize;

import com.joconner.i18n.Utf8ResourceBundleControl;

import de.ixmedor.util.io.WatchDir;
import de.ixmedor.util.io.WatchDirHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.text.Collator;
import java.text.NumberFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** 
 * Static class which provides methods to handle multi-language text resources and other locale-dependent things.<br>
 * Uses UTF-8 based properties resource bundle files, default base name: "localizables"<br>
 * <br> 
 * A folder called "resourcebundles" or "resbundles" is searched for (given by a system property of that name, in the
 * working directory, or below a folder in the user's home directory named after the "program" or "sun.java.command"
 * system property) and, if found, a watched {@link ResourceBundleDirectorySource} is prepared for it, which takes
 * precedence over the bundles found by the class loader.<br>
 * <br>
 * A further {@link ResourceBundleSource} can be added at runtime via {@link #addRemoteSource(ResourceBundleSource)}; it is
 * queried after the directory source and before the class loader based source. Subsequent calls replace the former remote source.
 *
 */
public abstract class Localizer {

	private static final Log log_ = LogFactory.getLog(Localizer.class);
	
	/**
	 * null until the preparation thread sets it, so every reader must pass waitWhilePreparing
	 * first.
	 */
	private static Locale locale_;
	private static ZoneId zone_ = ZoneId.systemDefault();
	private static FormatStyle dateFormatStyle_ = FormatStyle.MEDIUM,
							   timeFormatStyle_ = FormatStyle.LONG;
	private static String baseName_ = "localizables";
		
	private static ResourceBundle.Control rbControl_ = new Utf8ResourceBundleControl(false);
	
	// current resource bundle for base name:
	private static ResourceBundle rb_;

	/**
	 * Starts true so calls made before the background preparation finishes block instead of seeing
	 * null state.
	 */
	private static boolean preparing_ = true;
	
	private static List<LocaleChangeHandler> localeChangeHandlers_ = new LinkedList<>();
	private static List<BundleModifiedHandler> bundleModifiedHandlers_ = new LinkedList<>();

	private static Set<String> languagesWithRBs_;
	
	// Need a NATURALLY SORTED map here to make this work!	
	private static Map<String, List<Locale>> languagesWithRBsToLocales_;
	
	private static Map<String, Set<String>> zoneRegionsToPlaces_;
	
	private static NumberFormat numberFormat_; 
	private static NumberFormat numberFormatForMoney_;
	
	// Resource bundles from the directory source take precedence over the ones found by the main source.
	private static ResourceBundleSource rbSource_;
	private static ResourceBundleMainSource rbMainSource_;
	private static ResourceBundleDirectorySource rbDirectorySource_;
	
	private static MissingResourceHandler missingResourceHandler_;
	
	/**
	 * Keys are language names shown in their own language, e.g. German gives "Deutsch". Every
	 * locale of one language lands in the same list, and the TreeMap sorts languages by that
	 * native name.
	 */
	private static void fillLanguagesWithRBsToLocalesMap() {
		
		languagesWithRBsToLocales_ = new TreeMap<>();
					
		for (Locale loc : rbSource_.getSupportedLocales(baseName_)) {
			String lang = loc.getDisplayLanguage(loc);
			List<Locale> lset = languagesWithRBsToLocales_.get(lang);
			if (lset == null) {
				languagesWithRBsToLocales_.put(lang, lset = new ArrayList<>());
			}
			lset.add(loc);
		}
		
		// sort each language's locales by their display country
		for (List<Locale> li: languagesWithRBsToLocales_.values()) {
			// Countries are compared with a locale-aware Collator, so accented names sort
			// naturally. A locale without a country has an empty display country.
			Collections.sort(li, (o1, o2) -> 
				Collator.getInstance(o1).compare(o1.getDisplayCountry(o1), o2.getDisplayCountry(o2)));
		}
	}
	
	/**
	 * Ids without '/' such as "UTC" are skipped. The split is at the first slash, so
	 * "America/Argentina/Buenos_Aires" gives region "America" and place "Argentina/Buenos_Aires".
	 */
	private static void fillZoneRegionsToPlacesMap() {
		
		zoneRegionsToPlaces_ = new TreeMap<>();
		
		for (String z: ZoneId.getAvailableZoneIds()) {
			int sp;
			if ((sp = z.indexOf('/')) < 0) continue;
			String r = z.substring(0, sp);
			
			Set<String> places = zoneRegionsToPlaces_.get(r);
			if (places == null) {
				zoneRegionsToPlaces_.put(r, places = new TreeSet<>());
			}
			places.add(z.substring(sp + 1));
		}
	}
			
	public static void setMissingResourceHandler(MissingResourceHandler h) {
		missingResourceHandler_ = h;
	}
	
	/**
	 * Guards the preparation flag, current bundle, locale, number formats and sources.
	 */
	private static Object prepMonitor_ = new Object();
	
	// call while already holding the monitor lock 
	private static void waitWhilePreparing() {
		
		// wait() releases every hold on prepMonitor_, including the caller's outer one, so the
		// preparation thread can enter and finish.
		synchronized (prepMonitor_) {
			if (preparing_) {
				try {
					prepMonitor_.wait();
				} catch (InterruptedException e) {
				}
			}
		}		
	}
	
	private static ResourceBundleDirectorySource getResourceBundleDirectorySource(boolean watchIt) throws IOException {
		
		File f;
		String p;
		
		// spec from the environment
		String [] fNames = new String [] {"resourcebundles",
				                          "resbundles" };
		
		// A set property decides alone. If its folder is missing, null is returned without trying
		// the working directory or the home folder. "resourcebundles" is checked before
		// "resbundles".
		for (String name: fNames) {
			if ((p = System.getProperty(name)) != null) {
				if ((f = new File(p)).exists() && f.isDirectory()) {
					return getResourceBundleDirectorySourceFor(f, watchIt);
				}
				log_.warn("Resource bundle folder " + p + " doesn't exist.");
				return null;
			}
		}
		
		// is it there?
		for (String name: fNames) {
			// Relative names resolve against the working directory.
			if ((f = new File(name)).exists() && f.isDirectory()) {
				return getResourceBundleDirectorySourceFor(f, watchIt);
			}
		}
		
		// "program" is preferred. For a value like "com.example.App" the lookup is in the folder
		// "App" below user.home.
		if ((p = System.getProperty("program")) != null ||
			(p = System.getProperty("sun.java.command")) != null) {
		
			// keep only the simple name after the last dot
			if (p.indexOf('.') > 0) p = p.substring(p.lastIndexOf('.')+1);
			
			// is it there?
			File home = new File(System.getProperty("user.home"));
			for (String name: fNames) {
				if ((f = new File(new File(home, p), name)).exists() && f.isDirectory()) {
					return getResourceBundleDirectorySourceFor(f, watchIt);
				}
			}
		}
		
		return null;
	}
	
	// to update the current bundle when a resource bundle file in the watched directory changes
	private static final Pattern bfPropPattern = Pattern.compile(baseName_ + "_([^_.]+)[^.]*\\.properties");
	      						   
	/*
	 * Prepare the sources, then load languages, locale, formats and the current bundle asynchronously.  
	 */
	static {
		
		rbMainSource_ = new ResourceBundleMainSource(rbControl_);
		
		try {
			rbDirectorySource_ = getResourceBundleDirectorySource(true);
		} catch (IOException e) {		
			// continue with the main source only
			log_.error("Error setting up directory-based ResourceBundleSource.", e);
		}
		
		// The directory source comes first in the composite so its bundles override those found by
		// the class loader.
		rbSource_ = rbDirectorySource_ != null
			? new CompositeResourceBundleSource(rbDirectorySource_, rbMainSource_)
			: rbMainSource_;
	
		// Runs on a daemon thread so class initialization does not block and the thread never
		// keeps the JVM alive. Callers block in waitWhilePreparing until it notifies.
		Thread t = new Thread(){

			@Override
			public void run() {
							
				synchronized (prepMonitor_) {
				
					languagesWithRBs_ = rbSource_.getSupportedLanguages(baseName_);
					
					// Only the language is compared. A default of de_CH is kept whole if any "de"
					// bundle exists; otherwise Locale.US is used.
					locale_ = languagesWithRBs_.contains(Locale.getDefault().getLanguage()) ? Locale.getDefault() : Locale.US;
					
					numberFormat_ = NumberFormat.getInstance(locale_);
						
					numberFormatForMoney_ = NumberFormat.getInstance(locale_);
					numberFormatForMoney_.setMaximumFractionDigits(2);
					numberFormatForMoney_.setMinimumFractionDigits(2);
						
					rb_ = rbSource_.getBundle(baseName_, locale_);
					 
					fillLanguagesWithRBsToLocalesMap();
					fillZoneRegionsToPlacesMap();
				
					// Cleared and notified only after every field is filled, inside the same lock,
					// so woken callers see complete state.
					preparing_ = false;
					
					prepMonitor_.notifyAll();
				}
			}
		};		
		t.setDaemon(true);
		t.start();
	}
	
	private static ResourceBundleDirectorySource getResourceBundleDirectorySourceFor(File dir, boolean watchIt) throws IOException {
		
		final ResourceBundleDirectorySource rbds = new ResourceBundleDirectorySource(dir, rbControl_); 
		
		if (watchIt) {
			WatchDirHandler wdh = new WatchDirHandler() {
				
				public void handle(Path f, WatchEvent.Kind<?> kind) {
					
					// drop cached bundles so changed files are read again
					ResourceBundle.clearCache(rbds.getClassLoader());
					
					if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
						Matcher m = bfPropPattern.matcher(f.getFileName().toString());
						// Only a modified file of the current language replaces rb_, and that
						// bundle comes from the directory source alone. Deletions only clear the
						// cache.
						if (m.matches() && m.group(1).equals(locale_.getLanguage())) {
							synchronized (prepMonitor_) {
								rb_ = rbds.getBundle(baseName_, locale_);
							}
							// Handlers run on the watcher thread, outside prepMonitor_.
							for (BundleModifiedHandler h: bundleModifiedHandlers_) {
								h.handle();
							}
						}
					}
				}
			};
			new WatchDir(dir.toPath(), false, true, wdh, new WatchEvent.Kind[] {
				StandardWatchEventKinds.ENTRY_MODIFY,
				StandardWatchEventKinds.ENTRY_DELETE });
		}
		
		return rbds;
	}
	
	private static final Locale emptyLocale = new Locale("", "");

	// Adds a source queried after the directory source and before the main source, replacing a former one
	public static void addRemoteSource(final ResourceBundleSource remoteSource) {
						
		Thread t = new Thread(){

			@Override
			public void run() {
							
				synchronized (prepMonitor_) {
				
					// The lock is held for the whole rebuild, so callers wait at entry. The
					// current locale and number formats stay as they are.
					preparing_ = true;
					
					// Built from the fixed fields each time, so a later call replaces the former
					// remote source instead of stacking it.
					rbSource_ = rbDirectorySource_ != null
						? new CompositeResourceBundleSource(rbDirectorySource_, remoteSource, rbMainSource_)
						: new CompositeResourceBundleSource(remoteSource, rbMainSource_);
					
					languagesWithRBs_ = rbSource_.getSupportedLanguages(baseName_);
					
					rb_ = rbSource_.getBundle(baseName_, locale_);
					 
					fillLanguagesWithRBsToLocalesMap();
					fillZoneRegionsToPlacesMap();
				
					preparing_ = false;
					
					prepMonitor_.notifyAll();
				}
			}
		};		
		t.setDaemon(true);
		t.start();
	}
	
	/**
	 * Get the resource bundle source currently in use.<br>
	 * 
	 * @return the resource bundle source
	 */
	public static ResourceBundleSource getResourceBundleSource() {
		
		synchronized (prepMonitor_) {
			waitWhilePreparing();
			return rbSource_;
		}
	}
	
	/**
	 * Sets the baseName for translation attempts. The default base name for resource bundle files is "localizables".
	 *
	 * @param value
	 */
	public static void setBaseName(String value) {
		
		synchronized (prepMonitor_) {
		
			waitWhilePreparing();
			baseName_ = value;
			rb_ = rbSource_.getBundle(baseName_, locale_);
		}
	}

	/**
	 * Get text for use in labels, buttons and other standard user interface controls from the resource bundle (file) that belongs to the current locale. If there is no mapping
	 * the default value given (<code>defolt</code>) is returned.
	 *
	 * @param textID
	 *            the text id to identify a text in the resource bundle
	 * @param defolt
	 *            the default value to use if there is no mapping for the text id in the resource bundle
	 *
	 * @return the localized text or the default value if there is no mapping yet for the given text id in the resource bundle
	 */
	public static String localize(String textID, String defolt) {
		
		synchronized (prepMonitor_) {
			
			waitWhilePreparing();			
			try {
				return rb_.getString(textID);
			} catch (MissingResourceException e) {
				if (missingResourceHandler_ != null) {
					missingResourceHandler_.handle(textID, locale_);
				}
				return defolt;			
			}
		}
	}
	/**
	 * Get text for use in labels, buttons and other standard user interface controls from the resource bundle (file) that belongs to the current locale. If there is no mapping then
	 * the text id itself is simply returned.
	 *
	 * @param textID
	 *            the text id to identify a text in the resource bundle
	 *
	 * @return the localized text or the text id itself if there is no mapping yet for the given text id in the resource bundle
	 */
	public static String localize(String textID) {
		
		return localize(textID, textID);
	}
	
	/**
	 * Get string by key from the resource bundle of the given locale. If that fails,
	 * the text is looked up in the current locale.
	 *
	 * @param key
	 *            the text id to identify a text in the resource bundle
	 * @param loc
	 *            the locale of the resource bundle
	 *
	 * @return the localized text, or the text for the current locale, or the key itself
	 *  
	 */
	public static String localize(String key, Locale loc) {

		synchronized (prepMonitor_) {
			
			waitWhilePreparing();
			try {
				ResourceBundle rb = rbSource_.getBundle(baseName_, loc);
				return rb.getString(key);
			} catch (MissingResourceException e) {
				if (missingResourceHandler_ != null) {
					missingResourceHandler_.handle(key, loc);
				}
				// Falls back to the current locale. A key missing in both reaches the handler
				// twice, first with loc and then with the current locale, and the key itself is
				// returned.
				return localize(key, key);			
			}
		}		
	}
	
	/**
	 * See if a key is defined in the current language / locale.
	 * 
	 * @param key
	 * @return <code>true</code> if the key is defined in the current language / locale.
	 */
	public static boolean containsKey(String key) {
				
		synchronized (prepMonitor_) {
			
			waitWhilePreparing();
			try {
				// getString throws for an absent key, so true means the key is present.
				return rb_.getString(key) != null;
			} catch (MissingResourceException e) {
				return false;
			}
		}
	}
	
	/**
	 * Get the current locale.
	 *
	 * @return the locale
	 */
	public static Locale getLocale() {
		
		synchronized (prepMonitor_) {
			waitWhilePreparing();
			return locale_;
		}
	}

	/**
	 * Set (change) the current locale. In order to handle this event, take appropriate measures to react upon it (e.g. by registering a LocaleChangeHandler with this class)
	 *
	 * @param locale
	 */
	public static void setLocale(Locale locale) {
				
		synchronized (prepMonitor_) {
			
			waitWhilePreparing();
			// An equal locale returns early, and handlers are not notified.
			if (locale.equals(locale_)) return;
			
			locale_ = locale;
			
			rb_ = rbSource_.getBundle(baseName_, locale_);
			
			numberFormat_ = NumberFormat.getInstance(locale_);
			
			numberFormatForMoney_ = NumberFormat.getInstance(locale_);
			numberFormatForMoney_.setMaximumFractionDigits(2);
			numberFormatForMoney_.setMinimumFractionDigits(2);
		}
		
		// Handlers run after prepMonitor_ is released, so they can call back into Localizer.
		synchronized (localeChangeHandlers_) {
			for (LocaleChangeHandler h: localeChangeHandlers_) {
				h.handle();
			}
		}
	}

	/**
	 * Set (change) the current locale. In order to handle this event, take appropriate measures to react upon it (e.g. by registering a LocaleChangeHandler with this class). This
	 * method constructs a new Locale for the given arguments.
	 *
	 * @param language
	 *            the ISO 639 Alpha-2 or Alpha-3 language code. For notes on what those are, go the the {@link Locale#Locale(String) java class Locale javadocs}.
	 * @param country
	 *            the ISO 3166 Alpha-2 or UN M.49 area code of this locale.
	 *
	 * @see Locale
	 */
	public static void setLocale(String language, String country) {
		
		setLocale(new Locale(language, country));
	}

	/**
	 * Sets the time zone to be used or the locale. Default is the system default zone.
	 *
	 * @param zone
	 */
	public static void setZone(ZoneId zone) {
		zone_ = zone;
	}

	/**
	 * Sets the time zone to be used or the locale. Default is the system default zone.
	 *
	 * @param name
	 *            the zone id
	 * @throws DateTimeException
	 *             if the name is not found or there's some syntax error with it.
	 */
	public static void setZone(String name) {
		zone_ = ZoneId.of(name);
	}

	/**
	 * Gets the time zone that is used for the locale.
	 *
	 * @return the time zone
	 */
	public static ZoneId getZone() {
		return zone_;
	}

	/**
	 * Sets the date format style to be used for the locale. Default is FormatStyle.MEDIUM.
	 *
	 * @param fs
	 *            the date format style
	 */
	public static void setDateFormatStyle(FormatStyle fs) {
		dateFormatStyle_ = fs;
	}

	/**
	 * Gets the date format style that is used for the locale.
	 *
	 * @return the date format style
	 */
	public static FormatStyle getDateFormatStyle() {
		return dateFormatStyle_;
	}

	/**
	 * Set the format styles to be used for the locale. Default is FormatStyle.MEDIUM and FormatStyle.LONG.
	 *
	 * @param dfs
	 *            the date format style
	 * @param tfs
	 *            the time format style
	 */
	public static void setFormatStyles(FormatStyle dfs, FormatStyle tfs) {
		dateFormatStyle_ = dfs;
		timeFormatStyle_ = tfs;
	}

	/**
	 * Gets the time format style that is used for the locale.
	 *
	 * @return the time format style
	 */
	public static FormatStyle getTimeFormatStyle() {
		return timeFormatStyle_;
	}

	/**
	 * Sets the time format style to be used for the locale. Default is FormatStyle.LONG
	 *
	 * @param fs
	 *            the time format style
	 */
	public static void setTimeFormatStyle(FormatStyle fs) {
		timeFormatStyle_ = fs;
	}

	/**
	 * Format a ZonedDateTime using the date format style, time format style, locale and zone which are currently set in this Localizer.
	 *
	 * @param zdt
	 *            the ZonedDateTime
	 *
	 * @return the formatted string
	 */
	public static String formatZonedDateTime(ZonedDateTime zdt) {
		synchronized (prepMonitor_) {
			waitWhilePreparing();
			// Converted to the configured zone first, e.g. 12:00Z with zone Europe/Berlin in
			// winter formats as 13:00.
			return zdt.withZoneSameInstant(zone_)
					.format(DateTimeFormatter.ofLocalizedDateTime(dateFormatStyle_, timeFormatStyle_).withLocale(locale_));
		}
	}

	/**
	 * Format a ZonedDateTime using the date format style, time format style, locale and zone which are currently set in this Localizer. The passed in string must be in the
	 * ISO_ZONED_DATE_TIME format.
	 *
	 * @param s
	 *            the zoned date time string to format
	 *
	 * @return the formatted string
	 *
	 * @see DateTimeFormatter#ISO_ZONED_DATE_TIME
	 */
	public static String formatZonedDateTime(String s) {
		synchronized (prepMonitor_) {
			waitWhilePreparing();
			// Input that is not ISO zoned date-time text throws DateTimeParseException.
			return ZonedDateTime.parse(s).withZoneSameInstant(zone_)
					.format(DateTimeFormatter.ofLocalizedDateTime(dateFormatStyle_, timeFormatStyle_).withLocale(locale_));
		}
	}

	/**
	 * Format a ZonedDateTime using the date format style, time format style which are currently set in this Localizer, with locale and zone explicitly stated.
	 *
	 * @param zdt
	 *            the ZonedDateTime
	 * @param loc
	 *            the Locale
	 * @param zone
	 *            the ZoneId
	 *
	 * @return the formatted string
	 */
	public static String formatZonedDateTime(ZonedDateTime zdt, Locale loc, ZoneId zone) {
		return zdt.withZoneSameInstant(zone)
				.format(DateTimeFormatter.ofLocalizedDateTime(dateFormatStyle_, timeFormatStyle_).withLocale(loc));
	}

	/**
	 * Format a ZonedDateTime using the date format style, time format style which are currently set in this Localizer, with locale and zone explicitly stated. The passed
	 * in string must be in the ISO_ZONED_DATE_TIME format.
	 *
	 * @param s
	 *            the zoned date time string to format
	 * @param loc
	 *            the Locale
	 * @param zone
	 *            the ZoneId
	 *
	 * @return the formatted string
	 *
	 * @see DateTimeFormatter#ISO_ZONED_DATE_TIME
	 */
	public static String formatZonedDateTime(String s, Locale loc, ZoneId zone) {
		return ZonedDateTime.parse(s).withZoneSameInstant(zone)
				.format(DateTimeFormatter.ofLocalizedDateTime(dateFormatStyle_, timeFormatStyle_).withLocale(loc));
	}

	/**
	 * Get a map, sorted by display language, of the {@link Locale locales} for which a resource bundle exists, each list sorted by display country.
	 *
	 * @return the language sorted map for locales
	 */
	public static Map<String, List<Locale>> getLanguagesWithRBs2Locales() {
		
		synchronized (prepMonitor_) {
						
			// Before the first preparation completes the map is null, and this waits once for the
			// notification.
			if (languagesWithRBsToLocales_ == null) {
				try {
					prepMonitor_.wait();
				} catch (InterruptedException e) {
				}
			}
			return languagesWithRBsToLocales_;
		}		
	}

	/**
	 * Get a name-based sorted map of zone region to a set of zone places for selection of the time zone, for determining a time zone id from the combination region / place.
	 *
	 * @return the sorted map for relevant region / place names
	 */
	public static Map<String, Set<String>> getZoneRegions2Places() {
		
		synchronized (prepMonitor_) {
			
			if (zoneRegionsToPlaces_ == null) {
				try {
					prepMonitor_.wait();
				} catch (InterruptedException e) {
				}
			}
			return zoneRegionsToPlaces_;
		}						
	}

	public static void addLocaleChangeHandler(LocaleChangeHandler h) {
		localeChangeHandlers_.add(h);
	}
	
	public static void addBundleModifiedHandler(BundleModifiedHandler h) {
		bundleModifiedHandlers_.add(h);
	}
	
	/**
	 * Returns the shared empty locale.
	 */
	public static Locale emptyLocale() {
		return emptyLocale;
	}
	
	/**
	 * Format a double value to the maximum precision tha is available by default.
	 * 
	 * @param val
	 * 
	 * @return the formatted double value
	 */
	public static String format(double val) {
		synchronized (prepMonitor_) {
			waitWhilePreparing();
			return numberFormat_.format(val);
		}
	}
	
	/**
	 * Format a double value to the maximum precision tha is available by default
	 * with the given <code>Locale</code> .
	 * 
	 * @param val
	 * @param loc
	 *
	 * @return the formatted double value
	 */
	public static String format(double val, Locale loc) {
		return NumberFormat.getInstance(loc).format(val);
	}
	
	/**
	 * Format a double value to exactly as many decimals as required to look like <code>"123.45"</code> or <code>"12,345.67"</code> etc. -- depending on region and language
	 * -- with the given <code>Locale</code> .
	 * 
	 * @param val
	 * @param loc
	 *
	 * @return the formatted double value
	 */
	public static String formatAsMoney(double val, Locale loc) {
		NumberFormat nf = NumberFormat.getInstance(loc);
		// Always exactly two decimals, e.g. 1234.5 gives "1,234.50" in Locale.US and "1.234,50" in
		// Locale.GERMANY.
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);
		return nf.format(val);
	}
	
	/**
	 * Format a double value to exactly as many decimals as required to look like <code>"123.45"</code> or <code>"12,345.67"</code> etc. -- depending on region and language.
	 * 
	 * @param val
	 * 
	 * @return the formatted double value 
	 */
	public static String formatAsMoney(double val) {
		synchronized (prepMonitor_) {
			waitWhilePreparing();
			return numberFormatForMoney_.format(val);
		}
	}
	
	/**
	 * Format an integer value to the maximum precision tha is available by default.
	 * 
	 * @param val
	 * 
	 * @return the formatted integer value
	 */
	public static String format(long val) {
		synchronized (prepMonitor_) {
			waitWhilePreparing();
			return numberFormat_.format(val);
		}
	}
	
	/**
	 * Format an integer value to the maximum precision tha is available by default
	 * with the given <code>Locale</code> .
	 * 
	 * @param val
	 * @param loc
	 *
	 * @return the formatted integer value
	 */
	public static String format(long val, Locale loc) {
		return NumberFormat.getInstance(loc).format(val);
	}
}
