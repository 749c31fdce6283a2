package net.velsario.workflow.gui.base;

import net.velsario.workflow.model.ApplicationException;

/**
 * Common interface for the workflow mode 
 *  
 */
public interface WorkMode {

	/**
	 * Loads the workflow according to the current work mode
	 */
	void loadWorkflow();
	
	/**
	 * Saves the current workflow according to the current work mode
	 */
	void saveWorkflow() throws ApplicationException;

}
