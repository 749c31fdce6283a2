/*
 * Holds a message body in a byte array and returns a new stream over it on each getInputStream
 * call.
 */
package make.mime;

import java.io.InputStream;

public class ArrayMessage
    extends make.mime.AbstractMessage
{

    protected byte[] data;


    public ArrayMessage(byte[] _d, java.util.Hashtable _header)
    {
	super(_header);
	data = _d;
	// A Content-Length that the given header already holds is kept as it is.
	if( getHeader("Content-Length") == null )
	    setHeader("Content-Length",""+data.length);
    }


    public ArrayMessage(byte[] _d, String type)
    {
	super();
	data = _d;
	setHeader("Content-Type",type);
	setHeader("Content-Length",""+data.length);
    }


    public InputStream getInputStream()
	throws java.io.IOException
    {
	return new java.io.ByteArrayInputStream(data);
    }

}
