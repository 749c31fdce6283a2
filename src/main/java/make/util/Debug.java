/*
 * Static helpers that write diagnostics to System.err. logErr points that stream at a file and
 * writes an environment header. report prints a timestamped message and stack trace, then walks
 * the chain of wrapped exceptions found by getSubException. getInnerException follows the same
 * chain to its deepest link.
 */
package make.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class Debug {

	public static final boolean DEBUG = true;
	public static final boolean LEAK_DEBUG = false;

	public static final DateFormat logDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	/**
	 * Opens the file without append, so an existing log is overwritten, and replaces System.err
	 * for the whole JVM, so later report calls land in the file.
	 */
	public static final void logErr(File file) throws IOException {
		FileOutputStream fos = new FileOutputStream(file);
		System.setErr(new PrintStream(fos));
		Date now = new Date();
		System.err.println(logDateFormat.format(now)+" - started log into file");
		System.err.println("\tHardware Architecture: '"+System.getProperty("os.arch")+"'");
		System.err.println("\tOperating System (OS): '"+System.getProperty("os.name")+"' version '"+System.getProperty("os.version")+"'");
		System.err.println("\tJava Virtual Machine (JVM): '"+System.getProperty("java.vendor")+"' version '"+System.getProperty("java.version")+"'");
	}

	// Looks up the wrapped exception via reflection, trying getCause() first, then getException().
	public static final Throwable getSubException(Throwable t) {
		String[] methodNames = {"getCause", "getException"};
		Class cls = t.getClass();
		Class[] paramClasses = new Class[0];
		Object[] params = new Object[0];

		for (int z=0; z<methodNames.length; z++) {
			Method m;
			try {
				m = cls.getMethod(methodNames[z], paramClasses);
			} catch (Exception e) {
				continue;
			}
			// A null result from getCause() is returned at once, so getException() is only tried
			// when finding or invoking getCause() throws.
			try {
				return (Throwable) m.invoke(t, params);
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * Returns the last non-null link: for A wrapping B wrapping nothing the result is B, and t
	 * itself when nothing is wrapped.
	 */
	public static final Throwable getInnerException(Throwable t) {
		Throwable t2;
		do {
			t2=t;
			t=getSubException(t2);
		} while (t!=null);
		return t2;
	}

	public static final void report(Throwable t, String msg) {
		Date now = new Date();
		if (msg==null) msg=t.toString();
		System.err.println(logDateFormat.format(now)+" - "+msg);
		t.printStackTrace(System.err);
		while (true) {
			t = getSubException(t);
			if (t==null) break;
			System.err.println("\tSUB "+t);
			t.printStackTrace(System.err);
		}
	}

	public static final void report(Throwable t) {
		report(t, null);
	}

}
