/*
 * Enumerates the given array's elements in index order, advancing one position on each nextElement
 * call.
 */
package make.util;

import java.util.Enumeration;

public class ArrayEnumeration implements Enumeration {

	protected Object[] array;
	protected int pos=0;

	public ArrayEnumeration(Object[] _a) {
		array=_a;
	}

	public boolean hasMoreElements() {
		return (pos < array.length);
	}

	public Object nextElement() {
		return array[pos++];
	}

}
