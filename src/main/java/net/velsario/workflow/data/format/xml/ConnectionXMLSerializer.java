/*
 * Builds the same <output> element as ConnectionXMLEntity for any Connection, reading its
 * endpoints through getters. A null connector ref name leaves out name or input.
 */
package net.velsario.workflow.data.format.xml;

import net.velsario.workflow.model.Connection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ConnectionXMLSerializer {

	public static Element toXML(Document doc,Connection connection) {
		Element el = doc.createElement("output");

		String ocn = connection.getOriginConnector().getRefName();
		if(ocn != null) el.setAttribute("name",ocn);

		el.setAttribute("destination",connection.getTargetStep().getId());

		String tcn = connection.getTargetConnector().getRefName();
		if(tcn != null) el.setAttribute("input",tcn);

		return el;
	}
}
