package make.util;

/**
 * This class deals with error formating, logging etc.
 * @see Debug
 */
public abstract class ErrorUtil {
	/**
	 * Logs an <CODE>Exception</CODE> and return its formatted representation.
	 * @param t the <CODE>Exception</CODE>.
	 * @return the formatted <CODE>Exception</CODE>.
	 */
	public final static String format(Throwable t) {
		String msg = Strings.trim(t.getLocalizedMessage());
		// A blank message falls back to the class in braces, e.g. "{class java.io.IOException}".
		if (msg==null) msg="{"+t.getClass().toString()+"}";
		Debug.report(t, msg);
		return msg;
	}
}
