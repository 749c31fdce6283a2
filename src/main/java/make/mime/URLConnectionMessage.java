package make.mime;

public class URLConnectionMessage
    implements Message
{
    protected java.net.URLConnection connection;
    protected java.io.InputStream inputStream;


    public URLConnectionMessage(java.net.URLConnection _conn)
	throws java.io.IOException
    {
	connection = _conn;
	// The stream is opened here, so connection failures are thrown from the constructor.
	// getInputStream returns this same stream every time.
	inputStream = connection.getInputStream();
    }


    public String getHeader(String name)
    {
	return connection.getHeaderField(name);
    }


    public java.util.Enumeration getHeaderNames()
    {
	return new java.util.Enumeration() {

		int idx = 0;

		// Fields without a key, such as an HTTP status line, are skipped. The enumeration ends at
		// the first index that holds no field.
		public boolean hasMoreElements() {
		    // keys are looked up by index; nextElement moves
		    // on to the next one.
		    while( connection.getHeaderFieldKey(idx)==null && connection.getHeaderField(idx)!=null )
			idx++;
		    return connection.getHeaderFieldKey(idx)!=null;
		}

		public Object nextElement() {
		    return connection.getHeaderFieldKey(idx++);
		}
	    };
    }


    public java.io.InputStream getInputStream()
	throws java.io.IOException
    {
	return inputStream;
    }


}
