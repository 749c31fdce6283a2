/*
 * Static string utilities: whitespace trimming and collapsing, lookup and translation between
 * parallel arrays, URL-parameter and XML/WDDX escaping, and parsing of time spans, dates and
 * booleans. trim feeds lookup and parseDateInput, and lookup feeds translate. Stored values use
 * the fixed store formats, while the display formats follow the default locale.
 */
package make.util;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class Strings {

	/**
	 * Returns null for both null and all-whitespace input, so callers can treat a blank string as
	 * absent.
	 */
	public static String trim(String s) {
		if (s==null) return null;
		s=s.trim();
		return (s.length()==0) ? null : s;
	}

	/**
	 * Collapses every whitespace run into one space. A leading or trailing run survives as a
	 * single space only when its preserve flag is set: "  a \t b  " gives "a b", or " a b " with
	 * both flags set.
	 */
	public static String normalize(String s, boolean preserveLeft, boolean preserveRight) {
		if (s==null) throw new NullPointerException("s==null");
		if ("".equals(s)) return "";
		StringBuffer sb = new StringBuffer();
		char[] data = s.toCharArray();
		int z=0;
		if (!preserveLeft)
		while (z<data.length && Character.isWhitespace(data[z])) z++;
		boolean wasSpace=false;
		for (;z<data.length; z++) {
			if (Character.isWhitespace(data[z]))
				wasSpace=true;
			else{
				if (wasSpace) {
					sb.append(' ');
					wasSpace=false;
				}
				sb.append(data[z]);
			}
		}
		if (wasSpace && preserveRight) sb.append(' ');
		return sb.toString();
	}

	public static String normalize(String s) {
		return normalize(s, false, false);
	}

	public static boolean equals(String a, String b) {
		return (a==null) ? (b==null) : a.equals(b);
	}

	public static String[] tokenize(String input) {
		Vector v = new Vector();
		StringTokenizer t = new StringTokenizer(input);
		while (t.hasMoreTokens())
			v.addElement(t.nextToken());

		String[] cmd = new String[v.size()];
		for (int i=0; i<cmd.length; i++)
			cmd[i] = (String) v.elementAt(i);

		return cmd;
	}

	/**
	 * Returns the first matching index or -1; s must not be null because it receives the equals
	 * call.
	 */
	public static int lookup(Object[] list, Object s) {
		for (int z=0; z<list.length; z++)
			if (s.equals(list[z]))
				return z;

		return -1;
	}

	/**
	 * Trims s before comparing, so " b " matches "b" while a blank s gives -1; list entries are
	 * not trimmed.
	 */
	public static int lookup(String[] list, String s) {
		s=Strings.trim(s);
		if (s==null) return -1;
		for (int z=0; z<list.length; z++)
			if (s.equals(list[z]))
				return z;

		return -1;
	}

	public static int lookup(byte[] list, byte s) {
		for (int z=0; z<list.length; z++)
			if (s==list[z])
				return z;

		return -1;
	}

	/**
	 * Parallel arrays: the index matched in list1 selects the answer from list2, or null when
	 * nothing matches.
	 */
	public static Object translate(Object[] list1, Object[] list2, Object o) {
		if (list1.length!=list2.length) throw new IllegalArgumentException();
		int idx = Strings.lookup(list1, o);
		return (idx==-1) ? null : list2[idx];
	}

	public static String translate(String[] list1, String[] list2, String s) {
		if (list1.length!=list2.length) throw new IllegalArgumentException();
		int idx = Strings.lookup(list1, s);
		return (idx==-1) ? null : list2[idx];
	}

	/**
	 * Unlike the two versions above, these skip the length check, so list2 must be at least as
	 * long as list1.
	 */
	public static byte translate(String[] list1, byte[] list2, String s, byte def) {
		int idx = Strings.lookup(list1, s);
		return (idx==-1) ? def : list2[idx];
	}

	public static String translate(byte[] list1, String[] list2, byte s, String def) {
		int idx = Strings.lookup(list1, s);
		return (idx==-1) ? def : list2[idx];
	}

	public static String translate(String s, char a, char b) {

		StringBuffer sb = new StringBuffer(s.length());
		for (int z=0; z<s.length(); z++) {
			char ch = s.charAt(z);
			if (ch==a) ch = b;
			sb.append(ch);
		}
		return sb.toString();
	}

	/**
	 * Keeps ASCII letters and digits, turns spaces and every character above 0xFF into '+', and
	 * writes other characters as % plus two uppercase hex digits, so '/' becomes "%2F".
	 */
	public static String escapeURLParameter(String s) {
		int len=s.length();
		StringBuffer sb = new StringBuffer(len+8);
		for (int z=0; z<len; z++) {
			char ch=s.charAt(z);
			if (ch>='a' && ch<='z' || ch>='A' && ch<='Z' || ch>='0' && ch<='9')
				sb.append(ch);
			else if (ch==' ')
				sb.append('+');
			else if ((ch & 0xFF00)!=0)
				sb.append('+');
			else{
				sb.append('%');
				int b=ch;
				int digit=(b>>4)&15;
				if (digit>=10)
					sb.append((char) ('A'+(digit-10)));
				else
					sb.append((char) ('0'+digit));
				digit=b&15;
				if (digit>=10)
					sb.append((char) ('A'+(digit-10)));
				else
					sb.append((char) ('0'+digit));
			}
		}
		return sb.toString();
	}

	public static String unescapeURLParameter(String s) {
		int len=s.length();
		StringBuffer sb = new StringBuffer(len);
		for (int z=0; z<len; z++) {
			char ch=s.charAt(z);
			if (ch=='+')
				sb.append(' ');
			else if (ch=='%' && z<(len-2)) {
				// Reached only when two characters follow the '%'. Invalid hex still consumes both
				// and yields one space, so "a%2Fb" gives "a/b" and "%zz" gives " ", while a
				// trailing "50%" stays unchanged.
				int digit1=Character.digit(s.charAt(++z), 16);
				int digit2=Character.digit(s.charAt(++z), 16);
				if (digit1<0 || digit2<0)
					sb.append(' ');
				else
					sb.append((char) (digit1*16+digit2));
			}else{
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Null gives an empty string; "a<b & c" becomes "a&lt;b &amp; c", and a newline becomes a
	 * space unless preserveWhitespaces is set.
	 */
	public static String escapeXMLText(String s, boolean preserveWhitespaces) {
		if (s==null) return "";

		int len=s.length();
		StringBuffer str = new StringBuffer(len*5/4);

		for (int i=0; i<len; i++) {
			char ch = s.charAt(i);
			// Convert Unicode Whitespaces to ordinary spaces (0x0020), unless
			// they are explicitly to be preserved.
			if (!preserveWhitespaces && Character.isWhitespace(ch))
				str.append((char) 0x20);
			else{
				switch (ch) {
					case '&':	str.append("&amp;");	break;
					case '<':	str.append("&lt;");		break;
					case '>':	str.append("&gt;");		break;
					case '"':	str.append("&quot;");	break;
					default:	str.append(ch);			break;
					// we don't escape ' and we don't escape 8bit and 16 bit characters
				}
			}
		}
		return str.toString();
	}

	public static String escapeXMLText(String s) {
		return escapeXMLText(s, false);
	}

	/**
	 * Null gives an empty string. The space character is not in the allowed set, so with
	 * preserveWhitespaces set a space is written as "&amp;#32;". Character.isDigit also passes
	 * non-ASCII digits through unchanged.
	 */
	public static String escapeWDDXText(String s, boolean preserveWhitespaces) {
		if (s==null) return "";

		int len=s.length();
		StringBuffer str = new StringBuffer(len*3/2);

		for (int i=0; i<len; i++) {
			char ch = s.charAt(i);
			// Convert Unicode Whitespaces to ordinary spaces (0x0020), unless
			// they are explicitly to be preserved.
			if (!preserveWhitespaces && Character.isWhitespace(ch))
				str.append((char) 0x20);
			else{
				if (	(Character.isDigit(ch))
										|| (ch>='a' && ch<='z')
										|| (ch>='A' && ch<='Z')
										|| (ch=='/') || (ch==':')
										|| (ch=='-')
										|| (ch=='.') || (ch==',')
										|| (ch=='_') || (ch==';')
										|| (ch=='+') || (ch=='=')
										|| (ch=='-') || (ch=='\\')
										|| (ch=='(') || (ch==')') ) {
					// Any other character becomes a numeric reference with its ampersand itself
					// escaped, e.g. '<' (60) gives "&amp;#60;".
					str.append(ch);
				}else{
					str.append("&amp;#");
					str.append((int) ch);
					str.append(';');
				}
			}
		}
		return str.toString();
	}

	public static String escapeWDDXText(String s) {
		return escapeWDDXText(s,false);
	}

	public static final long MILLI	=				1L;
	public static final long SECOND	=		 MILLI *  1000;
	public static final long MINUTE	=		SECOND *  60;
	public static final long HOUR =					MINUTE *  60;
	public static final long DAY =					HOUR * 24;
	public static final long WEEK =				DAY * 7;
	/**
	 * A year of 365.25 days is 31,557,600,000 ms, so MONTH is 2,629,800,000 ms, or 30 days 10.5
	 * hours.
	 */
	public static final long YEAR =				DAY * 365 + HOUR * 6;
	public static final long MONTH =				YEAR / 12;

	// Parses spans such as "1d-2h": signed numbers with units s, m, h, d, M, y.
	public static long parseTimeSpan(String ar) throws ParseException {
		char[] arc = ar.toCharArray();
		int pos=0;
		long span=0;
		// The sign carries over to later terms until another sign appears, so "-1d2h" subtracts
		// both. "1d-2h" gives 86,400,000 - 7,200,000 = 79,200,000 ms, and an empty string gives 0.
		long factor=1;
		while (pos<arc.length) {
			if (arc[pos]=='+') {
				factor = 1;
				pos++;
				continue;
			}else if (arc[pos]=='-') {
				factor = -1;
				pos++;
				continue;
			}
			int letter=pos;
			while (letter<arc.length) {
				if (Character.isDigit(arc[letter])) letter++;
				else if (Character.isLetter(arc[letter])) {
					// A unit with no digits before it, a character that is neither digit nor
					// letter, a count too large for int, or an unknown unit such as 'w' throws
					// ParseException; WEEK has no letter.
					if (letter==pos) throw new ParseException("",letter);
					int nr;
					try {
						nr=Integer.parseInt(ar.substring(pos,letter)); 
					} catch (NumberFormatException e) {
						throw new ParseException(e.getLocalizedMessage(),pos);
					}
					switch (arc[letter]) {
						case 's': span += factor * nr * SECOND; break;
						case 'm': span += factor * nr * MINUTE; break;
						case 'h': span += factor * nr * HOUR; break;
						case 'd': span += factor * nr * DAY; break;
						case 'y': span += factor * nr * YEAR; break;
						case 'M': span += factor * nr * MONTH; break;
						default: throw new ParseException("Unknown unit: "+arc[letter],letter);
					}
					break;
				}else
					throw new ParseException("",letter);
			}
			// Digits that run to the end without a unit letter, as in "5", are rejected here.
			if (letter>=arc.length) throw new ParseException("",letter);
			pos=letter+1;
		}
		return span;
	}

	/**
	 * Fixed patterns for stored values, indexed by DATETIME, DATE and TIME; displayDateFormats
	 * uses the same indices with the default locale's short styles.
	 */
	public static final DateFormat[] storeDateFormats = {
		new SimpleDateFormat("yyyy/MM/dd HH:mm"),
			new SimpleDateFormat("yyyy/MM/dd"),
			new SimpleDateFormat("HH:mm")
	};
	public static DateFormat[] displayDateFormats = {
		DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT),
			DateFormat.getDateInstance(DateFormat.SHORT),
			DateFormat.getTimeInstance(DateFormat.SHORT)
	};
	public static final int DATETIME=0, DATE=1, TIME=2;

	/**
	 * US locale with grouping off gives a locale-independent form such as "1234", while the
	 * display format groups digits by the default locale.
	 */
	public static NumberFormat storeIntegerFormat = NumberFormat.getNumberInstance(Locale.US);
	public static NumberFormat displayIntegerFormat = NumberFormat.getNumberInstance();

	static {
		storeIntegerFormat.setParseIntegerOnly(true);
		storeIntegerFormat.setGroupingUsed(false);
		displayIntegerFormat.setParseIntegerOnly(true);
	}

	/**
	 * Blank input gives null. Formats are tried date-time, then date, then time, and the first
	 * that parses wins; if all fail, the time format's exception is thrown.
	 */
	public static Date parseDateInput(String s) throws ParseException {
		s=trim(s);
		if (s==null) return null;
		ParseException exception = null;
		for (int z=0; z<displayDateFormats.length; z++) {
			try {
				return displayDateFormats[z].parse(s);
			}catch (ParseException e) {
				exception=e;
			}
		}
		throw exception;
	}

	public static String format(boolean b) {
		return b ? "yes" : "no";
	}

	/**
	 * Accepts exactly "yes", "true", "no" or "false", case-sensitive, so format's output parses
	 * back; anything else throws ParseException at offset 0.
	 */
	public static boolean parseBoolean(String s) throws ParseException {
		if (s==null) throw new NullPointerException();
		else if (s.equals("yes") || s.equals("true"))
			return true;
		else if (s.equals("no") || s.equals("false"))
			return false;
		throw new ParseException(s,0);
	}
}
