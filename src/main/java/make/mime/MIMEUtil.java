package make.mime;

public abstract class MIMEUtil
{

    public static boolean isContentType(Message msg, String type)
    {
	String msgType = msg.getHeader("Content-Type");
	if( msgType==null )
	    return false;

	// Parameters after ';' are dropped. The comparison is exact, so case and any space before ';'
	// count.
	int idxSemi = msgType.indexOf(';');
	if( idxSemi!=-1 )
	    msgType = msgType.substring(0,idxSemi);

	return msgType.equals(type);
    }

    public static boolean isMediaType(Message msg, String type)
    {
	String msgType = msg.getHeader("Content-Type");
	if( msgType==null )
	    return false;

	// "text" matches "text/plain" or a bare "text", but not "textual/x".
	return msgType.startsWith(type+"/")||msgType.equals(type);
    }


    /**
     * Decode a MIME header value like:
     *   text/xml ; charset="utf-8"
     *
     * @param s the string to decode
     * @return a hashtable with "name=value" pairs, the mime type has the name "".
     */
    public static java.util.Hashtable decodeHeaderValue(String s)
    {
	java.util.Hashtable ht = new java.util.Hashtable(2);
	java.util.StringTokenizer st = new java.util.StringTokenizer(s,";");
	while( st.hasMoreTokens() ){
	    String token = st.nextToken();
	    int idx = token.indexOf('=');
	    // A token without '=' is stored under "", which holds the type. Names are trimmed but keep
	    // their case, so "Charset" is not found as "charset".
	    String name = (idx==-1)?"":token.substring(0,idx);
	    String value = (idx==-1)?token:token.substring(idx+1);
	    value = value.trim();

	    // strip ""
	    if( (value.startsWith("\"") && value.endsWith("\"")) ||
		(value.startsWith("'") && value.endsWith("'")) )
		value = value.substring(1,value.length()-1);

	    // A repeated name replaces the earlier value.
	    ht.put(name.trim(),value);
	}
	return ht;
    }

    /**
     * Returns the value of the specified parameter.
     * Example use:
     *  value="multipart/related; boundary=\"----msg-part2\"; start=part1; type=\"text/xml\""
     *  to fetch the boundary simply use getParameter(value,"boundary").
     *
     * @param value the string to decode
     * @param parameter leave empty to fetch the mime type
     * @return the parameter value of specified parameter or NULL.
     */
    public static String getParameter(String value, String parameter)
    {
	if( value==null )
	    return null;

	java.util.Hashtable ht = decodeHeaderValue(value);
	return (String)ht.get(parameter);
    }


    public static java.io.Reader getReader(Message msg)
	throws java.io.IOException
    {
	String charset = getParameter(msg.getHeader("Content-Type"),"charset");
	if( charset==null )
	    charset = "us-ascii";
	return new java.io.InputStreamReader(msg.getInputStream(),charset);
    }


    /**
     * reads the string contents of the message
     */
    public static String readString(Message msg)
	throws java.io.IOException
    {
	java.io.Reader rd = getReader(msg);
	String lenString = msg.getHeader("Content-Length");
	// Without Content-Length at most 256 chars are read. A non-numeric value throws
	// NumberFormatException.
	long len = (lenString==null)?256:Long.parseLong(lenString.trim());
	if( len<0 )
	    throw new java.io.IOException("invalid Content-Length: "+lenString);
	StringBuffer sb = new StringBuffer();
	// The buffer holds at most 4096 chars. A length of 0 skips the loop and returns "".
	char[] data = new char[(int)Math.min(len,4096)];
	while( len>0 ){
	    int charsRead = rd.read(data,0,(int)Math.min(len,data.length));
	    // An early end of stream returns what was read so far.
	    if( charsRead<0 )
		break;
	    sb.append(data,0,charsRead);
	    len -= charsRead;
	}
	return sb.toString();
    }


    /**
     * Returns a relevant name for this part, or null if no name is defined
     */
    public static String getName(Message msg)
    {
	// The Content-Disposition name wins over Content-Id.
	String name = getParameter(msg.getHeader("Content-Disposition"),
				   "name");
	if( name!=null )
	    return name;

	name = msg.getHeader("Content-Id");
	if( name!=null )
	    return name;

	return null;
    }

}
