package make.io;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * Utility functions for input/output streams.
 * Provides enhanced type conversions to facilitate CJK (and other)
 * encodings.
 */
public abstract class Streams
{

    /**
     * copy a specified number of bytes from one stream to another
     *
     * @param is the stream to copy from
     * @param os the stream to copy to
     * @param maxLen the number of bytes to copy
     */
    public static void copy(InputStream is, OutputStream os, int maxLen)
	throws IOException
    {
	int	ch;
	// maxLen is checked before each read, so at most maxLen bytes are copied. A zero or negative
	// maxLen copies nothing, and an early end of stream stops the copy without an error.
	while (maxLen-- > 0 && (ch=is.read())!=-1)
	    os.write(ch);
    }

    private static final byte[] buffer = new byte[8192];
    private static boolean bufferInUse = false;

    /**
     * copy a stream until EOF or Exception is reached
     *
     * @param is the stream to copy from
     * @param os the stream to copy to
     */
    public static void copy(InputStream is, OutputStream os)
	throws IOException
    {
	int len,ch;

	// The shared 8192-byte buffer is used by one copy at a time. While the flag is set, this copy
	// reads one byte at a time instead, giving the same output more slowly.
	if(bufferInUse) {
	    while ((ch=is.read())!=-1) {
		os.write(ch);
	    }
	}else{
	    // An EOFException from read ends the copy like a normal end of stream. The finally block
	    // clears the flag even when a write throws.
	    try {
		bufferInUse = true;
		synchronized( buffer ){
		    while( true ){
			len = is.read(buffer);
			if( len == -1 )
			    break;
			os.write(buffer,0,len);
		    }
		}
	    } catch(java.io.EOFException e) {
	    } finally {
		bufferInUse = false;
	    }
	}
    }


    /**
     * copy a stream until EOF is reached
     * @param is the stream to copy from
     * @param os1 stream to copy to
     * @param os2 another stream to copy to
     */
    public static void copy(InputStream is,
			    OutputStream os1,OutputStream os2)
	throws IOException
    {
	int	ch;
	while ((ch=is.read())!=-1) {
	    os1.write(ch);
	    os2.write(ch);
	}
    }

    /**
     * copy from a Reader to a Writer until EOF is reached
     *
     * @param is the stream to copy from
     * @param os the stream to copy to
     */
    public static void copy(Reader is, Writer os)
	throws IOException
    {
	int ch;
	while ((ch=is.read())!=-1)
	    os.write(ch);
    }

    /**
     * read a stream until array is full
     *
     * @param is the stream to read from
     * @param array the array to store the data in
     */
    public static void read(InputStream is, byte[] array)
	throws IOException
    {
	// optimize? (use buffer, etc.)
	for (int pos=0;pos<array.length;) {
	    // read may return fewer bytes than asked, so this loops until the array is full. An end of
	    // stream before that throws EOFException. An empty array reads nothing.
	    int n = is.read(array,pos,array.length-pos);
	    if (n<0)
		throw new EOFException();
	    pos += n;
	}
    }

    /**
     * read a stream until array is full
     *
     * @param rd the stream to read from
     * @param array the array to store the data in
     */
    public static void read(Reader rd, char[] array)
	throws IOException
    {
	// optimize? (use buffer, etc.)
	for (int pos=0;pos<array.length;) {
	    int n = rd.read(array,pos,array.length-pos);
	    if (n<0)
		throw new EOFException();
	    pos += n;
	}
    }



    /**
     * convert a String to a byte array
     * @param data the string to convert
     * @param encoding character encoding of the string
     * @return the string represented in the specified encoding
     */
    public static byte[] toByteArray(String data, String encoding)
	throws IOException
    {
	// data.length is only the starting capacity; multi-byte encodings grow it.
	ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length());
	OutputStreamWriter osw = new OutputStreamWriter(baos,encoding);
	osw.write(data);
	// OutputStreamWriter buffers encoded bytes, so without flush the array may be short or empty.
	osw.flush();
	return baos.toByteArray();
    }


    /**
     * read a stream until EOF is reached
     *
     * @param is the stream to read from
     * @return the read data in a byte array
     */
    public static byte[] streamToByteArray(InputStream is)
	throws IOException
    {
	// available() is only an estimate used as the starting capacity; zero is fine.
	ByteArrayOutputStream baos = new ByteArrayOutputStream(is.available());
	copy(is,baos);
	return baos.toByteArray();
    }




    /**
     * convert a char[] to a byte[]
     * @param src the data to read
     * @param encoding the destination encoding
     * @return the destination data array
     */
    public static byte[] charArrayToByteArray(char[] src, String encoding)
	throws java.io.IOException
    {
	ByteArrayOutputStream baos = new ByteArrayOutputStream(src.length*2);
	Writer wr = new OutputStreamWriter(baos,encoding);
	for(int z=0;z<src.length;z++){
	    wr.write(src[z]);
	}
	// close flushes the encoder. Closing a ByteArrayOutputStream has no effect, so toByteArray
	// still works.
	wr.close();
	return baos.toByteArray();
    }
	

    public static byte[] charArrayToByteArray(char[] src)
	throws java.io.IOException
    {
	return charArrayToByteArray(src,defaultEncoding);
    }



    /**
     * Returns at most maxLen bytes, and fewer if the stream ends first.
     */
    public static byte[] inputStreamToByteArray(InputStream is, int maxLen)
	throws IOException
    {
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	copy(is,baos,maxLen);
	return baos.toByteArray();
    }

    /** Append the contents of the specified reader stream to the
	string buffer.
	@param sb String buffer to append to
	@param rd Stream to read from
    */
    public static void append(StringBuffer sb,Reader rd)
	throws IOException
    {
	int ch;
	while ((ch=rd.read())!=-1) sb.append((char)ch);
    }


    /**
     * Default file encoding for Streams
     */
    public static final String defaultEncoding;
    static {
	String _de;
	try {
	    // The system property encoding.default overrides ISO-8859-1. An unknown name is not
	    // checked here; it fails later, when a reader or writer is created.
	    _de = System.getProperty("encoding.default","ISO-8859-1");
	}catch(SecurityException e){
	    _de = "ISO-8859-1";
	}
	defaultEncoding = _de;
    }

    public static Reader streamToReader(InputStream is)
	throws IOException
    {
	// Throws UnsupportedEncodingException if defaultEncoding names no known charset.
	return new InputStreamReader(is,defaultEncoding);
    }


    public static Writer streamToWriter(OutputStream os)
	throws IOException
    {
	return new OutputStreamWriter(os,defaultEncoding);
    }


}
