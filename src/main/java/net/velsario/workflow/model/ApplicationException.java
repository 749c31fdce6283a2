package net.velsario.workflow.model;

/**
 * Checked exception for failures the user is told about, such as a workflow
 * that could not be saved.
 */
public class ApplicationException extends Exception {

    public ApplicationException(String message) {
        super(message);
    }

    public ApplicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
