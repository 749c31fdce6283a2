/*
 * Opens an existing workflow for the editor. loadWorkflow reads the workflow under the service's
 * id and stores it as the service's current workflow; saveWorkflow writes that workflow back and
 * clears the service's new flag. Both methods cast the service to DefaultWorkflowEditorService, so
 * any other implementation fails with a ClassCastException.
 */
package net.velsario.workflow.gui.base;

import java.util.logging.Logger;

import make.util.ErrorUtil;

import net.velsario.workflow.data.format.xml.WorkflowXMLEntity;
import net.velsario.workflow.model.ApplicationException;
import net.velsario.workflow.model.SystemException;
import net.velsario.workflow.model.Workflow;

/**
 * Holds the steps for opening the workflow.
 *
 **/
public class EditWorkflowMode implements WorkMode {

	private WorkflowEditorService workflowApp;

	private WorkflowGUI workflowGUI;

	/**
	 * Logging object
	 */
	private Logger  log = Logger.getLogger(EditWorkflowMode.class.getName());

	/**
	 * Constructor
	 * 
	 * @param workflowGUI
	 * @param workflowApp
	 */
	public EditWorkflowMode(WorkflowGUI workflowGUI, WorkflowEditorService workflowApp) {
		this.workflowGUI = workflowGUI;
		this.workflowApp = workflowApp;
	}


	/**
	 * Loads a workflow. If it cannot be read, a standard workflow is created instead.
	 */
	@Override
	public void loadWorkflow()
	{
		Workflow workflow;
		String id = ((DefaultWorkflowEditorService)workflowApp).getId();

		try {
			workflow = workflowApp.getWorkflowRepository().read(id);
		} catch (Exception e) {
			log.warning("Error while loading workflow with id: " + id);
			workflowGUI.getMessageService().showErrorMessage(ErrorUtil.format(e), "The workflow was not found!");

			// Any read failure, including a parse error, ends here after the error dialog, so the
			// editor always gets a workflow to show.
			workflow = workflowApp.getWorkflowRepository().create(id);
		}

		workflowApp.setWorkflow(workflow);
	}

	/**
	 * Save opened workflow
	 */
	@Override
	public void saveWorkflow() throws ApplicationException {
		try {
			// The current workflow must be a WorkflowXMLEntity; the new flag is cleared only after
			// the write returns.
			workflowApp.getWorkflowRepository().write((WorkflowXMLEntity)workflowApp.getWorkflow());
			((DefaultWorkflowEditorService)workflowApp).setIsNew(false);
		} catch (SystemException se) {
			// Only SystemException is wrapped; other runtime exceptions pass through unchanged.
			throw new ApplicationException("Could not save workflow due to " + se.toString(), se);
		}
	}


}
