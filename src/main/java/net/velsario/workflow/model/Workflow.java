package net.velsario.workflow.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import make.util.LocalizedString;

import net.velsario.workflow.data.persistence.PluginRepository;
import net.velsario.workflow.model.event.ChangeType;
import net.velsario.workflow.model.event.ModelChangeEvent;
import net.velsario.workflow.model.event.ModelChangeListener;
import net.velsario.workflow.model.step.Step;

/**
 * Holds the steps of one workflow keyed by step id and relays change events to its own listeners.
 * Listeners of a workflow always receive the workflow as event source, even when the change
 * started in a step.
 */
public class Workflow implements ModelChangeListener {
    private static final Logger log = Logger.getLogger(Workflow.class.getName());

    /**
     * Contains listeners, waiting for changes (e.g. svg view)
     */
    protected Collection changeListeners;

    /**
     * Contains listeners, waiting for workflow changes
     */
    protected Collection workflowListeners;

    protected String id;
    protected String owner;
    protected String vendor;
    protected String realm;
    protected LocalizedString label;
    protected LocalizedString description;
    /**
     * Keys are step ids. A step is put here only after resolveAll, so a step that came in without
     * an id is keyed by its generated id.
     */
    protected Map steps = new HashMap();
    protected Step firstStep;
    protected List warnings;

    public Workflow(PluginRepository pluginRepository) {
        changeListeners = new LinkedList();
        workflowListeners = new LinkedList();
        owner = pluginRepository.getOwner();
        vendor = pluginRepository.getVendor();
        realm = pluginRepository.getRealm();
    }

    public Workflow(String _id, String _realm, String _vendor, String _owner) {
        changeListeners = new LinkedList();
        workflowListeners = new LinkedList();
        id = _id;
        realm = _realm;
        vendor = _vendor;
        owner = _owner;
    }

    public Workflow(String _id, LocalizedString label, LocalizedString description) {
        changeListeners = new LinkedList();
        workflowListeners = new LinkedList();
        id = _id;
        this.label = label;
        this.description = description;
    }

    public void addChangeListener(ModelChangeListener l) {
        changeListeners.add(l);
    }

    /**
     * Finishes configuring <code>step</code> for inclusion
     * into this workflow and adds it to the steps list. This 
     * should be used instead of adding directly as it triggers
     * the appropiate logic and notifies interested components.
     * 
     * @param step
     */
    public void addStep(Step step) {
        
        // A preset id is only warned about. The step keeps it, because resolveAll generates an id
        // only when it is null.
        if(step.getId() != null){
            log.log(
                    Level.WARNING,
                    "Newly added steps should not have an id! Client code tried to add step with id="
                            + step.getId());
        }
        
        // Only the step added to an empty workflow becomes the first step. Later additions leave
        // firstStep unchanged.
        if (steps.isEmpty()) {
            firstStep = step;
        }
        // This must run before the put. resolveAll assigns the id used as the map key, and it
        // throws if the step is already bound to a workflow, so a step can be added only once.
        step.resolveAll(this);
        this.steps.put(step.getId(), step);

		// Model change listeners are notified before workflow listeners.
		fireChange(ChangeType.STEP_ADDED_CHANGE_TYPE);
		fireStepAdded(step);
    }

    /**
     * Adds a warning to the workflow. If the warnings list does not allready
     * exist it will be created.
     *
     * @param warning Warning to be added.
     */
    public void addWarning(String warning) {

        // warnings stays null until the first warning, so getWarnings returns null for a workflow
        // without warnings.
        if (warnings == null) {
            warnings = new ArrayList(1);
        }

        warnings.add(warning);
    }

    public void addWorkflowListener(WorkflowListener l){
        workflowListeners.add(l);
    }

    /**
     * Puts the given existing steps into this workflow and resolves
     * all steps of the workflow against it, so that they are associated
     * with this workflow.
     */
    public void initSteps(Collection existingSteps) {

        // All steps are put before any is resolved, because resolving a connection looks up its
        // target step in this map. This method sets no first step and fires no events.
        for (Iterator i = existingSteps.iterator(); i.hasNext();) {

            Step step = (Step) i.next();
            steps.put(step.getId(), step);
        }

        // Every step in the map is resolved. The method must therefore run before any step is
        // bound to this workflow, or resolveAll throws.
        for (Iterator i = this.getSteps()
                              .iterator(); i.hasNext();) {

            Step step = (Step) i.next();
            step.resolveAll(this);
        }
    }

    /**
     * This method is called internally when this workflow fires its change
     * events to its {@link ModelChangeListener} listeners.
     */
    private void fireChange() {
        fireChange(ChangeType.UNKNOWN_CHANGE_TYPE);
    }

    /**
     * This method is called internally when this workflow fires its change
     * events to its {@link ModelChangeListener} listeners.
     *
     * @param changeType change type.
     */
    public void fireChange(ChangeType changeType) {
        // One event object is shared by all listeners. A listener that registers or unregisters
        // during dispatch makes the LinkedList iterator throw ConcurrentModificationException.
        ModelChangeEvent evt = new ModelChangeEvent(this, changeType);
        Iterator it = changeListeners.iterator();

        while (it.hasNext()) {
           
            ((ModelChangeListener) it.next()).stateChanged(evt);
        }
    }

    public void fireStepAdded(Step step){
        Iterator i = workflowListeners.iterator();

        while(i.hasNext()){
            ((WorkflowListener)i.next()).stepAdded(step);
        }
    }

    public void fireStepRemoved(Step step){
        Iterator i = workflowListeners.iterator();

        while(i.hasNext()){
            ((WorkflowListener)i.next()).stepRemoved(step);
        }
    }

    public LocalizedString getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    /**
     * @return a String representing an unused step id for this workflow
     */
    public synchronized String generateStepId() {

        // Returns the lowest unused positive number as a string. For example, with steps "1", "2"
        // and "4" present it returns "3".
        int index = 1;

        while (true) {

            String id = "" + index;

            if (!steps.containsKey(id)) {
                return id;
            }

            index++;
        }
    }

    public List getWarnings() {
        return warnings;
    }

    public LocalizedString getLabel() {
        return label;
    }

    public void setId(String _id) {
        id = _id;
        fireChange();
    }

    public void setLabel(LocalizedString _l) {
        label = _l;
        fireChange();
    }

    public void setDescription(LocalizedString _d) {
        description = _d;
        fireChange();
    }

    public Step getFirstStep() {
        return firstStep;
    }

    public Step getStep(String id) {
        return (Step) steps.get(id);
    }

    /**
     * Overlapping steps give no defined winner: the first match in HashMap order is returned.
     */
    public Step getStepAt(int column, int row) {
        Iterator it = steps.values()
                           .iterator();

        while (it.hasNext()) {

            Step step = (Step) it.next();

            if (step.isAt(column, row)) {
                return step;
            }
        }

        return null;
    }

    /**
     * A read-only live view. Later additions and removals show through it.
     */
    public Collection getSteps() {
        return Collections.unmodifiableCollection(steps.values());
    }

    /**
     * Checks if the given column/row rectangle is empty
     * 
     * @param _column
     * @param _row
     * @param _width
     * @param _height
     * @return <code>true</code> if the given rectangle is empty, <code>false</code> otherwise.
     */
    public boolean isRectangleEmpty(
        int _column,
        int _row,
        int _width,
        int _height) {

        Iterator it = steps.values()
                           .iterator();

        while (it.hasNext()) {

            Step step = (Step) it.next();

            if (step.intersects(_column, _row, _width, _height)) {
                return false;
            }
        }

        // Also reached when the workflow has no steps.
        return true;
    }

    public void removeStep(Step step) {

        // The connections are copied because disconnect removes entries from this step's incoming
        // collection. Iterating that collection directly would fail.
        Collection incomingCopy = new LinkedList(step.getIncomingConnections());

        for (Iterator i = incomingCopy.iterator(); i.hasNext();) {

            Connection connection = (Connection) i.next();
            // An incoming connection belongs to its origin step, and disconnect throws unless it
            // is called on the origin.
            Step originStep = connection.getOriginStep();
            originStep.disconnect(connection);
        }

        Collection outgoingCopy = new LinkedList(step.getOutgoingConnections());

        for (Iterator i = outgoingCopy.iterator(); i.hasNext();) {

            Connection connection = (Connection) i.next();
            step.disconnect(connection);
        }

        steps.remove(step.getId());

        // firstStep is cleared, not reassigned to another step.
        if (step == firstStep) {
            firstStep = null;
        }

        fireChange(ChangeType.STEP_REMOVED_CHANGE_TYPE);
        fireStepRemoved(step);
    }

    public void removeChangeListener(ModelChangeListener l){
        changeListeners.remove(l);
    }

    public void removeWorkflowListener(WorkflowListener l){
        workflowListeners.remove(l);
    }

    public void setFirstStep(Step firstStep) {
        this.firstStep = firstStep;
    }

    /**
     * Re-fires the received change type with this workflow as source.
     */
    public void stateChanged(ModelChangeEvent e) {
        fireChange(e.getType());
    }

}
