/*
 * Gives access to the workflow editor service and message service.
 */
package net.velsario.workflow.gui.base;

public interface WorkflowGUI {

    WorkflowEditorService getWorkflowEditor();

    MessageService getMessageService();

}
