package net.velsario.workflow.model;

/**
 * Unchecked exception for programming and configuration errors, which the
 * caller is not expected to recover from.
 */
public class SystemException extends RuntimeException {

    public SystemException(String message) {
        super(message);
    }

    public SystemException(String message, Throwable cause) {
        super(message, cause);
    }
}
