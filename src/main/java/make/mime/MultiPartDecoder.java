/*
 * Splits a multipart body into parts by scanning its stream for the delimiter "\n--" followed by
 * the boundary parameter. The constructor builds the delimiter and discards everything up to the
 * first one. Each nextPart call then reads a header block and the data up to the next delimiter,
 * and returns them as an ArrayMessage. The pushback stream and the moreParts flag keep the
 * position and the end-of-parts state between calls.
 */
package make.mime;

import make.io.NullOutputStream;

public class MultiPartDecoder
{

    protected byte[] boundary;
    protected java.io.PushbackInputStream in;
    protected boolean moreParts = true;


    public MultiPartDecoder(Message msg)
	throws java.io.IOException
    {
	String bnd = MIMEUtil.getParameter(msg.getHeader("Content-Type"),"boundary");
	// For example, boundary "ab" gives the 5 bytes "\n--ab"; the pushback capacity equals this
	// length so that a partial match can be pushed back.
	boundary = new byte[bnd.length()+3];
	boundary[0] = '\n';
	boundary[1] = '-';
	boundary[2] = '-';
	for( int z=3;z<boundary.length;z++ )
	    boundary[z] = (byte)bnd.charAt(z-3);

	in = new java.io.PushbackInputStream(msg.getInputStream(),
					     boundary.length);
	// skip first boundary; the '\n' pushed in front lets it match on the body's first line too
	in.unread('\n');
        // The text before the first delimiter may be at most 1 MiB; a longer one throws "part is
        // too large".
        writeData(new NullOutputStream(),1024*1024);
    }


    public static java.util.Hashtable decodeHeaderValue(String s)
    {
	java.util.Hashtable ht = new java.util.Hashtable(2);
	java.util.StringTokenizer st = new java.util.StringTokenizer(s,";");
	while( st.hasMoreTokens() ){
	    String token = st.nextToken();
	    int idx = token.indexOf('=');
	    String name = (idx==-1)?"":token.substring(0,idx);
	    String value = (idx==-1)?token:token.substring(idx+1);
	    ht.put(name.trim(),value.trim());
	}
	return ht;
    }




    /**
     * Stops at CR or LF, also consumes the LF after a CR, and returns the bytes without the
     * terminator; a blank line or EOF gives an empty array.
     */
    protected static byte[] readLine(java.io.InputStream is)
	throws java.io.IOException
    {
	java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream(160);
	int ch;
	while( (ch=is.read()) !=-1 ){
	    if( ch=='\r' || ch=='\n' )
		break;
	    os.write(ch);
	}
	if( ch=='\r' ){
	    if((ch=is.read()) != '\n' )
		System.err.println("WARNING: MultiPartDecoder detected \\r without \\n");
	}
	return os.toByteArray();
    }


    /**
     * Ends at a blank line or at a line without a colon; a repeated name replaces the earlier
     * value.
     */
    protected java.util.Hashtable readHeader()
	throws java.io.IOException
    {
	java.util.Hashtable ht = new java.util.Hashtable();
	while( true ){
	    byte[] lnb = readLine(in);
	    if( lnb.length==0 )
		break;
	    String line = new String(lnb,"us-ascii");
	    int idx = line.indexOf(':');
	    if( idx==-1 )
		break;
	    String name = line.substring(0,idx).trim();
	    String value = line.substring(idx+1).trim();
	    ht.put(name,value);
	}
	return ht;
    }


    /**
     * A CR is held back in wasCR so that a CR just before the delimiter's LF is dropped along with
     * it. Throws at EOF, or when more than maxLen bytes would be written.
     */
    protected void writeData(final java.io.OutputStream out, final long maxLen)
	throws java.io.IOException
    {
	if(!moreParts)
	    throw new InternalError("no more parts");

	long len = 0;
	boolean wasCR = false;
	while(true) {
	    int ch = in.read();
	    if( ch==-1 )
		throw new java.io.IOException("unexpected EOF");

	    if( ch=='\r' ) {
		if( wasCR )
		    out.write(ch);
		else
		    wasCR = true;
		continue;
	    }

	    if( ch==boundary[0] ){
		int boundaryMatch = 0;
		// on a full match ch holds the byte following the boundary
		do {
		    boundaryMatch++;
		    ch = in.read();
		} while( boundaryMatch<boundary.length && ch==boundary[boundaryMatch] );
		// end of data ?
		if( boundaryMatch==boundary.length ){
		    // After a full match, ch is the byte that follows the boundary: '-' marks the final
		    // delimiter, and any other byte is pushed back before the rest of the line is skipped.
		    if( ch=='-' ) // final boundary
			moreParts = false;
		    else
			in.unread(ch);
		    readLine(in); // skip rest of line
		    return;
		}
		if( ch==-1 )
		    throw new java.io.IOException("unexpected EOF");

		// Pushes back the bytes read past the first one. For example, with boundary "ab", the
		// input "\n-x" stops at 'x' with boundaryMatch 2; 'x' and then '-' are unread, and '\n' is
		// written as data.
		in.unread(ch);
		if( boundaryMatch>1 )
		    in.unread(boundary,1,boundaryMatch-1);
		if( wasCR ){
		    in.unread(boundary[0]);
		    wasCR = false;
		    ch = '\r';
		}else{
		    ch = boundary[0];
		}
		boundaryMatch = 0;
	    }else{
		if( wasCR ){
		    out.write('\r');
		    wasCR = false;
		}
	    }

	    if( len>=maxLen )
		throw new java.io.IOException("part is too large");
	    out.write(ch);
	    len++;
	}
    }


    protected byte[] getData(int maxLen)
	throws java.io.IOException
    {
	java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
	writeData(baos,maxLen);
	byte[] data = baos.toByteArray();
	baos.close();
	return data;
    }


    protected java.io.InputStream getInputStream(int maxLen)
	throws java.io.IOException
    {
	return new java.io.ByteArrayInputStream(getData(maxLen));
    }



    public boolean hasMoreParts()
    {
	return moreParts;
    }


    public Message nextPart()
	throws java.io.IOException
    {
	java.util.Hashtable header = readHeader();
	// Each part is limited to 32 MiB.
	byte[] data = getData(32*1024*1024);
	return new ArrayMessage(data,header);
    }


}
