/*
 * Keeps message headers in a Hashtable created on first use, keyed by the upper-cased name so that
 * lookups ignore case; subclasses supply the body through getInputStream. Setting a null value
 * removes the header, and the copying constructor sends each entry through setHeader, so its keys
 * are normalized in the same way.
 */
package make.mime;

import java.io.InputStream;

import make.util.EmptyEnumeration;

public abstract class AbstractMessage
    implements Message
{
    private static final java.util.logging.Logger log
	= java.util.logging.Logger.getLogger
	(AbstractMessage.class.getName());

    protected java.util.Hashtable header;


    protected AbstractMessage() {}

    /**
     * Every entry of the given map must have a String key and a String value, and each one is
     * stored under its upper-cased name.
     */
    protected AbstractMessage(java.util.Hashtable _h)
    {
	java.util.Iterator iter = _h.entrySet().iterator();
	while( iter.hasNext() ){
	    java.util.Map.Entry entry = (java.util.Map.Entry)iter.next();
	    setHeader((String)entry.getKey(),(String)entry.getValue());
	}
    }


    public String setHeader(String name, String value)
    {
	if( header==null )
	    header = new java.util.Hashtable();
	// Returns the value that was stored under the name before this call, or null if there was
	// none.
	return (value==null)?((String)header.remove(name.toUpperCase())):
	    (String)header.put(name.toUpperCase(),value);
    }


    public String getHeader(String name)
    {
	return (header==null)?null:
	    ((String)header.get(name.toUpperCase()));
    }


    public java.util.Enumeration getHeaderNames()
    {
	return (header==null)?new EmptyEnumeration():header.keys();
    }


    public abstract InputStream getInputStream()
	throws java.io.IOException;

}
