/*
 * Records one directed link from an output connector on one step to an input connector on another.
 * It rejects the wrong kind of connector before storing anything, then exposes the four ends
 * read-only.
 */
package net.velsario.workflow.model;

import net.velsario.workflow.model.step.Step;

public class Connection {

    protected Step originStep;
    protected Step targetStep;
    protected Connector originConnector;
    protected Connector targetConnector;

    public Connection(Step originStep, Connector originConnector, Step targetStep,
        Connector targetConnector) {
        // Both directions are checked before any field is set, so a bad pair throws
        // SystemException and no Connection is built. The steps are not matched against the
        // connectors' plugins.
        if (originConnector.getType() != Connector.OUTPUT) {
            throw new SystemException("Origin connector should be an OUTPUT!");
        }
        if (targetConnector.getType() != Connector.INPUT) {
            throw new SystemException("Target connector should be an INPUT!");
        }
        this.originStep = originStep;
        this.originConnector = originConnector;
        this.targetStep = targetStep;
        this.targetConnector = targetConnector;
    }

    public Step getOriginStep() {
        return originStep;
    }

    public Connector getOriginConnector() {
        return originConnector;
    }

    public Step getTargetStep() {
        return targetStep;
    }

    public Connector getTargetConnector() {
        return targetConnector;
    }
}
