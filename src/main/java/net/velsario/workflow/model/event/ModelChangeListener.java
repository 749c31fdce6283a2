package net.velsario.workflow.model.event;

import java.util.EventListener;

/**
 * The interface for objects that (the event source for a model change) fire notification
 * (through their state change event).
 */
public interface ModelChangeListener extends EventListener {
    /**
     * This is called when the event source changes state. 
     * @param e The ModelChangeEvent representing the change.
     */
    void stateChanged(ModelChangeEvent e);
}
