package net.velsario.workflow.gui.base;

import net.velsario.workflow.data.persistence.PluginRepository;
import net.velsario.workflow.data.persistence.WorkflowRepository;
import net.velsario.workflow.model.ApplicationException;
import net.velsario.workflow.model.VelsarioEnvironment;
import net.velsario.workflow.model.Workflow;

 /**
 * The service behind the workflow editor. It gives access to the
 * plugin and workflow repositories and holds the current workflow.
 */
public interface WorkflowEditorService {
	
	/**
	 * Inits the velsario workflow service.
	 * 
	 * 
	 * @param environment
	 */
	void init(VelsarioEnvironment environment);
	
	/**
	 * Returns the plugin repository
	 * 
	 * @return the plugin repository
	 */
	PluginRepository getPluginRepository();

	
	/**
	 * Returns the workflow repository
	 * 
	 * @return the workflow repository
	 */
	WorkflowRepository getWorkflowRepository();
	
	/**
	 * Sets the current workflow
	 * 
	 * @param workflow
	 */
	void setWorkflow(Workflow workflow);
	
	/**
	 * Returns the current workflow
	 * 
	 * @return the current workflow
	 */
	Workflow getWorkflow();
	
	/**
	 * Saves a workflow
	 * 
	 * 
	 * @throws ApplicationException
	 */	
	public void saveWorkflow() throws ApplicationException ;

}
