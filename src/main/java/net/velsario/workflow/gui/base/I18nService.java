package net.velsario.workflow.gui.base;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import make.util.Session;

import net.velsario.workflow.data.persistence.URLUtils;
import net.velsario.workflow.model.SystemException;

import org.apache.commons.lang.LocaleUtils;

/**
 * Class used to handle translation
 * @Deprecated Use {@link DefaultWorkflowEditorService} instead
 * @see DefaultWorkflowEditorService
 *
 */
@Deprecated
public class I18nService implements Session{

	public static final Logger logger = Logger.getLogger(I18nService.class.getName());

	/**
	 * Set by the first two-argument getInstance. Later calls with other arguments return that
	 * first instance unchanged.
	 */
	public static I18nService uniqueInstance = null;

	/**
	 * The default Velsario locale
	 */
	public static Locale DEFAULT_VELSARIO_LOCALE = new Locale("default");

	/**
	 * Default messages resource bundle
	 */
	private ResourceBundle defaultBundle = null;

	/**
	 * Current system Velsario locale
	 * 
	 */
	private Locale velsarioLocale = null;

	/**
	 * Current system Velsario locale code
	 * 
	 */
	private String velsarioLocaleCode = null;

	/**
	 * Current system Velsario locale index
	 */
	private int velsarioLocaleIndex = -1;

	/**
	 * array of locales for which velsario
	 * has translation
	 * 
	 */
	private Locale SUPPORTED_LOCALES[];

	/**
	 * Array with locale codes for which has velsario
	 * translation
	 * 
	 * 
	 */
	 private static final String SUPPORTED_LOCALE_CODES[] = {
		 "bg", "en", "en_GB", "en_US", "fr", "de", "de_AT",
		 "de_IT", "de_LI", "de_CH","ru"
	 };

	 /**
	  * Loaded resource bundles.
	  * 
	  * Here are loaded and saved loaded resources like translations from the backend.
	  */
	 protected static Map resourceBundles = new HashMap();

	 /**
	  * The location for loading translations from the controller.
	  * 
	  */
	 private String resourceBundleCallback;

	 /**
	  * Constructs a new I18n service
	  * 
	  * @param velsarioLocale the velsario locale
	  * @param resourceBundleCallback 
	  * 	the controller URL used for loading translations
	  * 
	  */
	 private I18nService(Locale velsarioLocale, String resourceBundleCallback) {
		 // setLocale only clears the cached bundle, so no network load happens before the callback
		 // is set below.
		 setLocale(velsarioLocale);
		 this.resourceBundleCallback = resourceBundleCallback;
		 // The value stored on the previous line is replaced by the callback with
		 // "get_resource_bundle" appended as a path segment.
		 this.resourceBundleCallback = URLUtils.constructControllerURL(resourceBundleCallback.toString(), "get_resource_bundle");
	 }

	 public static I18nService getInstance(Locale velsarioLocale, String resourceBundleCallback) {
		 if (uniqueInstance == null) {
			 uniqueInstance = new I18nService(velsarioLocale, resourceBundleCallback);
		 }

		 return uniqueInstance;
	 }

	 /**
	  * Throws until the two-argument getInstance has been called once.
	  */
	 public static I18nService getInstance() {
		 if (uniqueInstance == null) {
			 throw new SystemException("I18n Service is not initialized! Call getInstance(locale, resourceBundleCallback) before calleing getInstace()");
		 }

		 return uniqueInstance;
	 }

	 @Override
	 public void setLocale(Locale newLocale) {
		 // newLocale must not be null, because its toString() is used as the code matched against
		 // SUPPORTED_LOCALE_CODES.
		 velsarioLocale = newLocale;
		 velsarioLocaleCode = velsarioLocale.toString();
		 velsarioLocaleIndex = calculateSystemLocaleIndex();
		 defaultBundle = null;
	 }

	 @Override
	 public Locale getLocale() {
		 return velsarioLocale;
	 }

	 public String [] getSupportedLocaleCodes() {
		 return SUPPORTED_LOCALE_CODES;
	 }

	 /**
	  * Gets supported local as an array
	  * 
	  * @return an array of locales based on SUPPORTED_LOCALE_CODES
	  */
	 public Locale[] getSupportedLocales() {

		 // Built once, in the same order as SUPPORTED_LOCALE_CODES, so positions line up with
		 // getSystemLocaleIndex.
		 if (SUPPORTED_LOCALES == null) {
			 SUPPORTED_LOCALES = new Locale[SUPPORTED_LOCALE_CODES.length];
			 for (int i = 0; i < SUPPORTED_LOCALE_CODES.length; i++) {
				 SUPPORTED_LOCALES[i] = LocaleUtils.toLocale(SUPPORTED_LOCALE_CODES[i]);
			 }
			 return SUPPORTED_LOCALES;
		 }else {
			 return SUPPORTED_LOCALES;
		 }
	 }

	 /**
	  * Gets the current system locale.
	  *
	  * @return the current system locale.
	  */
	 public Locale getSystemLocale() {
		 if (velsarioLocale != null) {
			 return velsarioLocale;
		 } else {
			 throw new SystemException("You should define the system locale before retrieving it!");
		 }
	 }

	 /**
	  * Gets the index of current system locale
	  * 
	  * @return system locale index
	  */
	 public int getSystemLocaleIndex() {
		 return velsarioLocaleIndex;
	 }

	 /**
	  * Calculates the system locale index
	  * 
	  * @return the calculated system locale index
	  */
	 private int calculateSystemLocaleIndex() {
		 // Compares the exact Locale.toString() form, so "de_AT" gives 6. An unlisted code falls
		 // back to 0, the same index as "bg".
		 int index = 0;
		 for (String localeCode: getSupportedLocaleCodes()) {
			 if (localeCode.equals(velsarioLocaleCode)) {
				 return index;
			 }
			 index++;
		 }
		 // return default index
		 return 0;
	 }

	 private ResourceBundle getBundle() {
		 if (defaultBundle == null)
			 defaultBundle = getResourceBundle(
					 I18nService.class.getClassLoader(),
			 "velsario.workflow.Messages");

		 return defaultBundle;
	 }

	 public String getString(String key) {
		 ResourceBundle bundle = getBundle();
		 // When the messages cannot be loaded, or a key is missing, the key itself is returned as
		 // the text.
		 if (bundle == null) {
			 // the messages could not be loaded, fall back to the key
			 return key;
		 }
		 try {
			 return bundle.getString(key);
		 } catch (MissingResourceException mre) {
			 Logger.getAnonymousLogger().warning("Missing Resource Key:" + key);
			 return key;
		 }
	 }

	 /**
	  * Loads a resource bundle called resource
	  * 
	  */
	 @Override
	 public ResourceBundle getResourceBundle(ClassLoader classLoader, String name) {

		 // first check the resource bundles hashmap
		 ResourceBundle cachedBundle = (ResourceBundle) resourceBundles.get(name);
		 // The cache is static, shared by all instances and keyed by name only. Failed loads are
		 // not cached, so they are retried on every call.
		 if (cachedBundle != null) {
			 return cachedBundle;
		 }

		 InputStream is = getResourceAsStream(classLoader, name, "properties");
		 if (is == null)
			 return null;
		 try {
			 ResourceBundle bundle = new PropertyResourceBundle(is);
			 resourceBundles.put(name, bundle);

			 return bundle;
		 } catch (IOException e) {
			 logger.log(Level.WARNING, "while loading ResourceBundle " + name, e);
			 return null;
		 }
	 }

	 /**
	  * Returns the resource's stream
	  * 
	  * @param cl
	  * @param name
	  * @param ext
	  * 
	  * @return the resource stream
	  */
	 @Override
	 public InputStream getResourceAsStream(ClassLoader cl, String name, String ext) {
		 // Only these bundle names are fetched from the server; any other name yields null with a
		 // warning.
		 if (name.equals("velsario.workflow.Messages") ||
				 name.equals("make.swing.Dialog") ||
				 name.equals("make.swing.field.ParseMessages")  ||
				 name.equals("make.swing.text.Messages") ||
				 name.equals("make.swing.text.ReplaceDialog")  ||
				 name.equals("make.swing.il.LocaleSelect")
		 ) {
			 try {
				 String parametrizedResourceBundleCallbackURL = 
					 URLUtils.addQueryParam(this.resourceBundleCallback, "class", name);
				 URL url = new URL(parametrizedResourceBundleCallbackURL);
				 return url.openStream();
			 } catch (MalformedURLException e) {
				 logger.warning("warning: malformed URL for resource: " + e.toString());
				 return null;
			 } catch (IOException e) {
				 logger.warning("warning: cannot load network resource '" + name + "'" + e.toString());
				 return null;
			 }
		 } else {
			 logger.warning("warning: request for unknown network resource " + name);
			 return null;
		 }
	 }
}
