/*
 * Deprecated EntityFactory that creates the XML-backed plugin, step and workflow objects. Plugin
 * creation parses the reader into a DOM document and returns null when there is no document or no
 * root element. Workflows are built either from a DOM element or from an id, realm, vendor and
 * owner.
 */
package net.velsario.workflow.data.format.xml;

import java.io.IOException;
import java.io.Reader;

import javax.swing.Icon;
import javax.xml.parsers.ParserConfigurationException;

import make.xml.DOMUtil;

import net.velsario.workflow.data.format.EntityFactory;
import net.velsario.workflow.data.persistence.PluginRepository;
import net.velsario.workflow.model.Plugin;
import net.velsario.workflow.model.Workflow;
import net.velsario.workflow.model.step.Step;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

@Deprecated
public class XMLEntityFactory extends AbstractXMLEntityFactory implements EntityFactory {

    public XMLEntityFactory() throws ParserConfigurationException {
    }

    public Plugin createPluginEntity(PluginRepository pm, Reader source, Icon icon) throws IOException, SAXException {
	Document doc = DOMUtil.parse(source);
	if (doc == null) {
	    return null;
	}
	Element el = doc.getDocumentElement();
	if (el == null) {
	    return null;
	}
	return new PluginXMLEntity(pm, el, icon);
    }

    public Step createStepEntity(Plugin plugin) {
	return new StepXMLEntity(plugin, -1, -1);
    }

    public Workflow createWorkflowEntity(String id, String realm, String vendor, String owner) {
	return new WorkflowXMLEntity(id, realm, vendor, owner);
    }

    /**
     * The element must be a DOM Element; any other object causes a ClassCastException.
     */
    public Workflow createWorkflowEntity(PluginRepository plugins, Object element) {
        return new WorkflowXMLEntity((Element)element, plugins);
    }
}
