package net.velsario.workflow.gui.base;

import java.io.IOException;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import net.velsario.workflow.data.format.xml.WorkflowXMLEntity;
import net.velsario.workflow.model.ApplicationException;
import net.velsario.workflow.model.SystemException;
import net.velsario.workflow.model.Workflow;

/**
 * Creates new workflow
 * TODO: Add options for different modes.. save as, ask for concrete id
 *
 */
public class NewWorkflowMode implements WorkMode {

	private static final Logger log = Logger.getLogger(NewWorkflowMode.class.getName());
	
	private WorkflowEditorService workflowApp;

	private WorkflowGUI workflowGUI;
	
	/**
	 * Constructor
	 * 
	 * @param workflowGUI
	 * @param workflowApp
	 */
	public NewWorkflowMode(WorkflowGUI workflowGUI, WorkflowEditorService workflowApp) {
		this.workflowGUI = workflowGUI;
		this.workflowApp = workflowApp;
	}
		
	
	/**
	 * Creates a new workflow and sets it as the current one.
	 */
	@Override
	public void loadWorkflow()
	{
		// Nothing is read from the server. The repository creates a new workflow with the standard
		// start and end steps.
		String id = ((DefaultWorkflowEditorService)workflowApp).getId();
		Workflow workflow = workflowApp.getWorkflowRepository().create(id);
		workflowApp.setWorkflow(workflow);
	}
		
	/**
	 * Save opened workflow
	 */
	@Override
	public void saveWorkflow() throws ApplicationException {
		try {
			log.fine("Saving New workflow...");
			// The current workflow must be a WorkflowXMLEntity. isNew is cleared only after a
			// successful write, and a SystemException is rethrown as an ApplicationException.
			workflowApp.getWorkflowRepository().write((WorkflowXMLEntity)workflowApp.getWorkflow());
			((DefaultWorkflowEditorService)workflowApp).setIsNew(false);
		} catch (SystemException se) {
			throw new ApplicationException("Could not save workflow due to " + se.toString(), se);
		}
	}

	/**
	 * Requests a valid workflow id (no whitespace) from
	 * the user.
	 *
	 * @return the requested workflow id or null
	 */
	protected String inputWorkflowId() {

		// Cancel and blank input both give null. Only surrounding whitespace is trimmed; inner
		// whitespace is kept.
		String id = JOptionPane.showInputDialog("prompt.newId");
		if (id == null) return null;

		id = id.trim();
		if (id.length() == 0) return null;

		return id;
	}

	/**
	 * Checks if the given workflow id is new if not it asks the
	 * user for replacing it and returns a new one if the user
	 * decides to not replace the file.
	 *
	 * @param id is the workflow id to save.
	 *
	 * @return the id of the wokflow or null if saving the
	 * workflow is aborted.
	 */
	protected String checkNewWorkflowId(String id) throws IOException {

		// The loop repeats while the id exists. Yes keeps it for overwriting, Cancel aborts with
		// null, and No or closing the dialog asks for a new id. A null or blank answer ends the
		// loop with null.
		while (id != null && workflowApp.getWorkflowRepository().exists(id)) {

			switch (JOptionPane.showConfirmDialog(
					null, "ask.overwrite", "operation.save", JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE)) {
			case JOptionPane.YES_OPTION:
				return id;
			case JOptionPane.CANCEL_OPTION:
				return null;
			default:
				//Try again to enter a correct workflow id.
				id = this.inputWorkflowId();
			}
		}
		return id;
	}
}
