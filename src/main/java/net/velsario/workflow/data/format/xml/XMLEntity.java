/*
 * Deprecated contract for model objects that write themselves out as a DOM element.
 */
package net.velsario.workflow.data.format.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@Deprecated
public interface XMLEntity {

    public Element toElement(Document doc);
}
