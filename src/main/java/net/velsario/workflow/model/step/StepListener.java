package net.velsario.workflow.model.step;

import net.velsario.workflow.model.Connection;

/**
 * This interface allows listeners to be notified when the neighboring status of steps changes 
 */
public interface StepListener {

	/**
	 * This method is executed when a connection is added to the step.
	 * 
	 * @param connection The connection which was added.  
	 */
	void stepConnected(Connection connection);

	/**
	 * This method is executed when a connection is removed from the step.
	 * 
	 * @param connection The connection which was removed.  
	 */
	void stepDisconnected(Connection connection);
}
