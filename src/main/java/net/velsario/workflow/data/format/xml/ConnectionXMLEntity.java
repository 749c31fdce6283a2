/*
 * Connection that can write itself into a DOM document as an <output> element.
 */
package net.velsario.workflow.data.format.xml;

import net.velsario.workflow.model.Connection;
import net.velsario.workflow.model.Connector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@Deprecated
public class ConnectionXMLEntity extends Connection implements XMLEntity {
    
    public ConnectionXMLEntity(StepXMLEntity originStep,Connector originConnector,StepXMLEntity targetStep,Connector targetConnector) {
        
        super(originStep, originConnector, targetStep, targetConnector);
    }

    /**
     * Copies the origin and target step and connector from an existing Connection.
     */
    public ConnectionXMLEntity(Connection connection) {
        
        super(connection.getOriginStep(), connection.getOriginConnector(), connection.getTargetStep(), connection.getTargetConnector());
    }

    /**
     * Sets name from the origin connector's ref name and input from the target connector's ref
     * name, each only when it is not null. destination comes from the target step's id. The
     * element is created by doc but not attached to it.
     */
    public Element toElement(Document doc) {
        Element el = doc.createElement("output");

        String ocn = originConnector.getRefName();
        if (ocn != null) el.setAttribute("name", ocn);

        el.setAttribute("destination", targetStep.getId());

        String tcn = targetConnector.getRefName();
        if (tcn != null) el.setAttribute("input", tcn);

        return el;
    }
}
