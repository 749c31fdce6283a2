package make.mime;

/**
 * A MIME message: named headers and a body.
 */
public interface Message
{

    /**
     * Returns the value of the named header, or null if there is none.
     */
    public String getHeader(String name);

    public java.util.Enumeration getHeaderNames();

    public java.io.InputStream getInputStream()
	throws java.io.IOException;

}
