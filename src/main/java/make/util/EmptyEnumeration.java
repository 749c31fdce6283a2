/*
 * Always-empty Enumeration: hasMoreElements returns false and nextElement throws InternalError.
 */
package make.util;

import java.util.Enumeration;

public class EmptyEnumeration implements Enumeration {

	public boolean hasMoreElements() {
		return false;
	}

	public Object nextElement() {
		throw new InternalError("uh-oh, we aren't supposed to be here");
	}

}
