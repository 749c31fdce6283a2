package make.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes every line end as a single LF, whatever the platform's println
 * writes: CR LF and a lone CR both become LF.
 */
public class UnixLineOutputStream
    extends java.io.FilterOutputStream
{

    protected boolean wasCR = false;

    public UnixLineOutputStream(OutputStream out)
    {
	super(out);
    }

    public void write(int b)
	throws IOException
    {
	// the LF of a CR LF pair was already written for the CR
	if( b=='\n' && wasCR ){
	    wasCR = false;
	    return;
	}
	wasCR = (b=='\r');
	out.write(wasCR ? '\n' : b);
    }

}
