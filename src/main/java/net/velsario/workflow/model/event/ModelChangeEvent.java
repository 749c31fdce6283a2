package net.velsario.workflow.model.event;

import javax.swing.event.ChangeEvent;

/**
 * ModelChangeEvent indicates: 'the model was changed'
 */
public class ModelChangeEvent extends ChangeEvent{

    private ChangeType changeType;
    /**
     * Construct a ModelChangeEvent.
     * 
     * @param source The object co ordinating the event.
     * @param changeType type of change in model.
     */
    public ModelChangeEvent(Object source, ChangeType changeType) {
        // The source is available through getSource(). Events fired by a step have the step as
        // source.
        super(source);
        this.changeType = changeType;
    }

    /**
     * Construct a ModelChangeEvent with unknown occured change.
     *
     * @param source The object co ordinating the event.
     */
    public ModelChangeEvent(Object source) {
        // Events built without a type report UNKNOWN_CHANGE_TYPE.
        this(source, ChangeType.UNKNOWN_CHANGE_TYPE);
    }

    /**
     * @return type of occurred change 
     */
    public ChangeType getType(){
        return this.changeType;
    }
}
