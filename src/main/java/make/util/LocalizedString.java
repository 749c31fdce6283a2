/*
 * Holds one string per Locale, with a null key acting as the locale-neutral entry, and never
 * changes after construction. put and remove copy the map and return a new instance. get resolves
 * a locale by falling back through less specific ones, while getStrict does an exact lookup only.
 */
package make.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class LocalizedString {
	private Map instances;

	private LocalizedString(Map _instances) {
		instances = _instances;
	}

	public LocalizedString(Locale locale, String string) {
		if (string==null) throw new NullPointerException();
		instances = new HashMap();
		if (string!=null) instances.put(locale, string);
	}

	public LocalizedString(String string) {
		this(null,string);
	}

	/**
	 * Returns null for an empty map; otherwise copies every entry, casting keys to Locale and
	 * values to String.
	 */
	public static LocalizedString load(Map _map) {
		if (_map.size()==0) return null;
		Map instances = new HashMap();

		Iterator it = _map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			Locale locale = (Locale) entry.getKey();
			String string = (String) entry.getValue();

			instances.put(locale,string);
		}

		return new LocalizedString(instances);
	}

	public Set locales() {
		return Collections.unmodifiableSet(instances.keySet());
	}

	/**
	 * For locale de_CH with variant X, the lookup order is de_CH_X, de_CH, de, the null entry,
	 * then whichever value the HashMap iterates first.
	 */
	public String get(Locale locale) {
		String string = (String) instances.get(locale);
		if (string!=null) return string;
		if (locale!=null && locale.getVariant().length()>0) {
			Locale locale2 = new Locale(locale.getLanguage(), locale.getCountry());
			string = (String) instances.get(locale2);
			if (string!=null) return string;
		}
		if (locale!=null && locale.getCountry().length()>0) {
			Locale locale2 = new Locale(locale.getLanguage(),"");
			string = (String) instances.get(locale2);
			if (string!=null) return string;
		}
		string = (String) instances.get(null);
		if (string!=null) return string;
		return (String) instances.values().iterator().next();
	}

	public String getStrict(Locale locale) {
		String string = (String) instances.get(locale);
		return string;
	}

	public LocalizedString put(Locale locale, String string) {
		if (string==null) throw new NullPointerException();
		Map newInstances=new HashMap();
		newInstances.putAll(instances);
		newInstances.put(locale,string);
		return new LocalizedString(newInstances);
	}

	/**
	 * Returns this when the locale is absent, and null rather than an instance with no entries
	 * when the last one is removed, so callers must handle null.
	 */
	public LocalizedString remove(Locale locale) {
		if (!instances.containsKey(locale)) return this;
		if (instances.size()<=1) return null;
		Map newInstances=new HashMap();
		newInstances.putAll(instances);
		newInstances.remove(locale);
		return new LocalizedString(newInstances);
	}

	public String toString() {
		return get(Locale.getDefault());
	}
}
