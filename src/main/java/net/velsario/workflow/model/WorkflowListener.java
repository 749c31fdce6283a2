package net.velsario.workflow.model;

import net.velsario.workflow.model.step.Step;

/**
 * This interface allows listeners to be notified when steps have been added to or removed from a workflow. 
 */
public interface WorkflowListener {
    /**
     * This method is executed when a <code>step</code> is added to the 
     * surrounding workflow.
     * @param step The step which was added.
     */
    void stepAdded(Step step);

    /**
     * This method is executed when a <code>step</code> is removed from the 
     * surrounding workflow.
     * @param step The step which was removed.
     */
    void stepRemoved(Step step);


}
