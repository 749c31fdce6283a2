package make.io;

/**
 * An output stream that discards everything written to it.
 */
public class NullOutputStream
    extends java.io.OutputStream
{

    public void write(int b)
    {
    }

    public void write(byte[] b, int off, int len)
    {
    }

}
