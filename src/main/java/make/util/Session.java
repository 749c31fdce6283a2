package make.util;

import java.io.InputStream;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The locale and resources of the current user; Resources asks it first.
 */
public interface Session {

	public Locale getLocale();

	public void setLocale(Locale locale);

	public ResourceBundle getResourceBundle(ClassLoader classLoader, String name);

	/**
	 * Returns null when the session does not hold the resource.
	 */
	public InputStream getResourceAsStream(ClassLoader classLoader, String name, String ext);
}
