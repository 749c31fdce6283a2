/*
 * Signals that a step's FXML form could not be loaded; FXMLStepForm's constructor throws it with
 * the underlying cause attached.
 */
package net.velsario.workflow.gui.javafx2.stepform;

import net.velsario.workflow.model.ApplicationException;

public class MissingFormException extends ApplicationException
{
	public MissingFormException(String msg)
	{
		super(msg);
	}
	
	public MissingFormException(String msg, Throwable throwable)
	{
		super(msg, throwable);
	}
}
