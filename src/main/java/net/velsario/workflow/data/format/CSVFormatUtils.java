/*
 * Converts between a list of values and one string that joins them with semicolons.
 */
package net.velsario.workflow.data.format;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import net.velsario.workflow.model.util.ParameterValidationUtils;

public class CSVFormatUtils {

	public static final String delimiter = ";";
	
	/**
	 * Private Constructor to avoid class instances
	 */
	private CSVFormatUtils() {
		// Private Constructor to avoid class instances
	}

	/**
	 * Splits on ';' with StringTokenizer, which drops empty fields: "a;;b" gives [a, b]. Input
	 * rejected by isValidParameter yields the shared, immutable empty list.
	 */
	public static List parseValues(String valuesString) {
		if(!ParameterValidationUtils.isValidParameter(valuesString))
			return Collections.EMPTY_LIST;
		
		List values = new ArrayList();
		
		StringTokenizer st = new StringTokenizer(valuesString,CSVFormatUtils.delimiter);
		while(st.hasMoreTokens()) {
			String token = st.nextToken();
			values.add(token);
		}
		
		return values;
	}

	/**
	 * Joins the toString of each value with ';' and then cuts the trailing separator, so [a, b]
	 * gives "a;b". An empty list, or a list holding only one empty string, returns null. A null
	 * element throws NullPointerException.
	 */
	public static String format(List values) {
		StringBuffer sb = new StringBuffer();
		
		for(Iterator it = values.iterator(); it.hasNext(); ) {
			Object token = it.next();
			sb.append(token.toString());
			sb.append(CSVFormatUtils.delimiter);
		}
		
		// Remove last delimiter
		int len = sb.length() - CSVFormatUtils.delimiter.length();
		if(len <= 0)
			return null;
		
		sb.setLength(len);
		
		return sb.toString();
	}
	
	/**
	 * Same joining and null result for an array.
	 */
	public static String format(Object[] values) {
		StringBuffer sb = new StringBuffer();
		
		for(Object token : values) {
			sb.append(token.toString());
			sb.append(CSVFormatUtils.delimiter);
		}
		
		// Remove last delimiter
		int len = sb.length() - CSVFormatUtils.delimiter.length();
		if(len <= 0)
			return null;
		
		sb.setLength(len);
		
		return sb.toString();
	}
}
