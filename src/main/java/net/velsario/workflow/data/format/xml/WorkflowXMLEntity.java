/*
 * Deprecated Workflow subclass that reads and writes the workflow XML element itself. The parsing
 * constructor reads the id and header and builds each child of steps through StepXMLSerializer
 * into the inherited steps map, keyed by id. It then picks the first step from the steps element's
 * first attribute, and only after that resolves every step's connections against this workflow.
 * toElement writes the same layout back.
 */
package net.velsario.workflow.data.format.xml;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import make.xml.DOMUtil;

import net.velsario.workflow.data.InvalidDataException;
import net.velsario.workflow.data.persistence.PluginRepository;
import net.velsario.workflow.model.Workflow;
import net.velsario.workflow.model.step.Step;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@Deprecated
public class WorkflowXMLEntity extends Workflow {

    private static final Logger log = Logger.getLogger(WorkflowXMLEntity.class.getName());

    public WorkflowXMLEntity(Element el, PluginRepository plugins) {
	super(plugins);
	id = el.getAttribute("id");
	if (id == null || id.length() == 0) {
	    throw new IllegalArgumentException("no id specified");
	}
	Element header = DOMUtil.getUniqueTag(el, "header");
	label = DOMUtil.getLocalizedElementString(header, "label", false);
	description = DOMUtil.getLocalizedElementString(header, "description", true);

	Element sts = DOMUtil.getUniqueTag(el, "steps");
	if (sts != null) {
	    String firstId = sts.getAttribute("first");
	    Element[] ss = DOMUtil.getChildElements(sts);
	    for (int z = 0; z < ss.length; z++) {
		// A step that refers to a missing plugin is logged and dropped, with a
		// gui.warning.missingPlugin warning; other parse errors propagate.
		try {
		    Step step = StepXMLSerializer.fromXML(ss[z], plugins);
		    steps.put(step.getId(), step);
		} catch (InvalidDataException ide) {
		    log.log(Level.WARNING, "Invalid step definition!", ide);
		    addWarning("gui.warning.missingPlugin");
		}
	    }
	    firstStep = (Step) steps.get(firstId);
	    // Resolution runs only after all steps are loaded, so a connection can point at a step
	    // defined later in the document.
	    for (Iterator it = steps.values().iterator(); it.hasNext();) {
		Step step = (Step) it.next();
		step.resolveAll(this);
	    }
	}
    }

    public WorkflowXMLEntity(String id, String realm, String vendor, String owner) {
	super(id, realm, vendor, owner);
    }

    public Element toElement(Document doc) {
	Element el = doc.createElement("workflow");
	el.setAttribute("id", id);
	Element header = doc.createElement("header");
        DOMUtil.setLocalizedElementString(header, "label", label);
        DOMUtil.setLocalizedElementString(header, "description", description);
	el.appendChild(header);
	// An empty workflow gets no steps element, and the first attribute is written only when a
	// first step is set.
	if (!steps.isEmpty()) {
	    Element sts = doc.createElement("steps");
            if (firstStep != null) sts.setAttribute("first", firstStep.getId());
	    for (Iterator it = steps.values().iterator(); it.hasNext();) {
		Step step = (Step) it.next();
		sts.appendChild(StepXMLSerializer.toXML(doc, step));
	    }
	    el.appendChild(sts);
	}
	return el;
    }
}
