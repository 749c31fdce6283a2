package net.velsario.workflow.model.util;

/**
 * Commonly used validations for string parameters. The methods of this class
 * can be used to check method parameters for error cases, such as <code>null</code>
 * values, whitespace-only strings, etc.
 *
 */
public class ParameterValidationUtils {

    private ParameterValidationUtils() {}

    /**
     * Returns false for null, empty or whitespace-only input; trim() drops every character up to
     * space.
     */
    public static boolean isValidParameter(String param) {
        if (param == null || param.trim().equals(""))
            return false;
        return true;
    }
}
