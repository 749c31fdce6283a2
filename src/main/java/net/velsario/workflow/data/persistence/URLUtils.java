package net.velsario.workflow.data.persistence;

public class URLUtils {

	public static String TRAIL = "/";
	public static String FILE_WINDOWS_TRAIL = "\\";


  /**
   * Add query parameter to a URL
   * 
   * @param pathURL
   * @param key
   * @param value
   *
   * @return the new URL
   */
	public static String addQueryParam(String pathURL, String key, String value){
		// A null base yields null instead of an exception.
		if (pathURL == null){
			return null;
		}
		// Any "?" in the base switches the separator to "&": ("a?x=1","k","v") gives "a?x=1&k=v"
		// and ("a","k","v") gives "a?k=v". Neither key nor value is encoded.
		boolean hasQuery = pathURL.contains("?");
		StringBuffer newURL = new StringBuffer(pathURL.toString());
		newURL.append((hasQuery ? '&' : '?')).append(key).
		append('=').
		append(value);
		
		return newURL.toString();
	}

	/**
	 * Add path suffix to URL Base. It makes sure that the path provided doesn't
	 * already have the TRAIL and also appends the TRAIL if needed. 
	 * 
	 * For example: 
	 * <code>
	 * {@link URLUtils}.addPath("http://url", "file");
	 * 
	 * will generate: "http://url/file"
	 * 
	 * </code>
	 * NOTE: This will work nice for file systems or simply paths with '/'.
	 * 			If you will use a parameter URL (e.g. http://url?c=6&t=TOKEN) it will not give you the correct
	 * 			results, but will generate for the above example: "http://url?c=6&t=TOKEN/file"
	 * 
	 * 
   * @param URLBase
   * @param pathSuffix
   *
   * @return the new URL
	 */
	public static String addPath(String URLBase, String pathSuffix) {
		StringBuffer path = new StringBuffer();
		path.append(URLBase);
		pathSuffix = removeStartingTrail(pathSuffix);
		// A base ending in "\" also counts as terminated, so no "/" is added after it.
		if (!endsWithTrail(URLBase)) {
			path.append(TRAIL);
		}
		path.append(pathSuffix);
		return path.toString();
	}

	/**
	 * Get the callback URL using the controller URL base and the name
	 * of the controller action.
	 * 
	 * Example: http://hostname:p/contextroot/controllerName
	 * 
	 * @param controllerURL
	 * @param actionName
	 * 
	 * @return the controller URL
	 * 
	 */
	public static String constructControllerURL(String controllerURL, String actionName) {
		return addPath(controllerURL, actionName);
	}

	private static boolean endsWithTrail(String URL) {
		return URL.endsWith(TRAIL) || URL.endsWith(FILE_WINDOWS_TRAIL);
	}
	
	private static boolean startsWithTrail(String URL) {
		return URL.startsWith(TRAIL) || URL.endsWith(FILE_WINDOWS_TRAIL);
	}
	
	private static String  removeStartingTrail(String URI) {
		// Only the first character is removed, and an empty suffix is returned unchanged.
		if (!URI.startsWith(TRAIL) && !URI.startsWith(FILE_WINDOWS_TRAIL)) {
			return URI;
		}
		return URI.substring(1, URI.length());
	}
}
