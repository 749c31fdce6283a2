/*
 * Keeps process-wide localisation state: the current locale, an optional file-name suffix, an
 * optional Session that can override both, and a cache of loaded bundles keyed by name only.
 * getResourceBundle checks the cache, then loads a properties stream through getResourceAsStream,
 * which asks the session first and then the class loader. Both setters clear the cache so that
 * bundles for the old setting are reloaded.
 */
package make.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public abstract class Resources {
	protected static Locale locale = Locale.getDefault();
	protected static String localeSuffix;
	protected static Map resourceBundles = new HashMap();
	protected static Session session = null;

	public static Locale getLocale(){
		if (session!=null) locale = session.getLocale();
		return locale;
	}

	public static void setLocale(Locale _locale) {
		resourceBundles.clear();
		if (session!=null) {
			session.setLocale(_locale);
			locale = session.getLocale();
		}else{
			locale = _locale;
		}
		// Setting a locale discards any suffix, so setLocaleSuffix must be called afterwards for a
		// suffix to take effect.
		localeSuffix = null;
	}

	public static void setLocaleSuffix(String _sfx) {
		resourceBundles.clear();
		localeSuffix = _sfx;
	}

	public static void setSession(Session _session) {
		session = _session;
	}

	public static InputStream getResourceAsStream(ClassLoader classLoader, String name, String ext) {
		if (session!=null) {
			InputStream is = session.getResourceAsStream(classLoader, name, ext);
			if (is != null) return is;
		}

		name = name.replace('.', '/');
		InputStream is;
		if (localeSuffix != null) {
			is=classLoader.getResourceAsStream(name+localeSuffix+"."+ext);
			if (is != null) return is;
		}
		// Only the language is used: for name make.res.Text, ext properties and locale fr_FR this
		// tries make/res/Text_fr.properties, and the unsuffixed file is never tried.
		if (locale!=null) {
			String language = locale.getLanguage();
			is=classLoader.getResourceAsStream(name+"_"+language+"."+ext);
			if (is != null) return is;
		}
		return null;
	}

	public static ResourceBundle getResourceBundle(ClassLoader classLoader, String name) {
		ResourceBundle cachedBundle = (ResourceBundle) resourceBundles.get(name);
		if (cachedBundle != null)
			return cachedBundle;
		InputStream is = getResourceAsStream(classLoader, name, "properties");
		// A missing bundle is not cached, so it is looked up again on every call.
		if (is == null)
			return null;
		try {
			ResourceBundle bundle = new PropertyResourceBundle(is);
			resourceBundles.put(name, bundle);
			return bundle;
		} catch (IOException e) {
			Debug.report(e, "while loading ResourceBundle "+name);
			return null;
		} finally {
			try { is.close(); } catch (IOException e) {}
		}
	}
}
