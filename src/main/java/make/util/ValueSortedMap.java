package make.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map that iterates in ascending order of its values under the given
 * comparator. Keys are unique, and a put replaces the entry of its key. Entries
 * with equal values keep the order they were put in.
 */
public class ValueSortedMap extends AbstractMap {

	protected Comparator comparator;

	/**
	 * Entries in iteration order.
	 */
	protected List entries = new ArrayList();

	public ValueSortedMap(Comparator comparator) {
		this.comparator = comparator;
	}

	public Object put(Object key, Object value) {
		Object oldValue = remove(key);
		int index = 0;
		while (index < entries.size()
			&& comparator.compare(((Map.Entry) entries.get(index)).getValue(), value) <= 0) {
			index++;
		}
		entries.add(index, new AbstractMap.SimpleEntry(key, value));
		return oldValue;
	}

	public Set entrySet() {
		return new AbstractSet() {
			public Iterator iterator() {
				return entries.iterator();
			}

			public int size() {
				return entries.size();
			}
		};
	}
}
