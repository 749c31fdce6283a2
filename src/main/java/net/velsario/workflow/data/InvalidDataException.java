package net.velsario.workflow.data;

/**
 * Thrown when stored data refers to something that does not exist, such as a
 * step whose plugin is unknown.
 */
public class InvalidDataException extends RuntimeException {

    public InvalidDataException(String message) {
        super(message);
    }
}
