package net.velsario.workflow.data.persistence;

import net.velsario.workflow.model.ApplicationException;

/**
 * Thrown when the server reports that the login of the client is lost.
 */
public class AuthorizationException extends ApplicationException {

    public AuthorizationException(String message) {
        super(message);
    }
}
