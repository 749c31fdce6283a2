/*
 * Converts Workflow objects to and from workflow XML elements, handing each step to
 * StepXMLSerializer. fromXML reads the id and header into a new Workflow, parses the steps
 * children into a list, passes the list to initSteps and then looks up the first step by id. toXML
 * writes the header, the steps and the first-step reference in the same layout.
 */
package net.velsario.workflow.data.format.xml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import make.util.LocalizedString;
import make.xml.DOMUtil;

import net.velsario.workflow.data.InvalidDataException;
import net.velsario.workflow.data.persistence.PluginRepository;
import net.velsario.workflow.model.Workflow;
import net.velsario.workflow.model.step.Step;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WorkflowXMLSerializer {

    private static final Logger log = Logger.getLogger(WorkflowXMLSerializer.class.getName());

    public static Workflow fromXML(Element el, PluginRepository pluginRepository) {
        String id = el.getAttribute("id");
        if (id == null || id.length() == 0) {
            throw new IllegalArgumentException("no id specified");
        }
        Element header = DOMUtil.getUniqueTag(el, "header");
        LocalizedString label = DOMUtil.getLocalizedElementString(header, "label", false);
        LocalizedString description = DOMUtil.getLocalizedElementString(header, "description", true);
        Workflow workflow = new Workflow(id, label, description);

        Element sts = DOMUtil.getUniqueTag(el, "steps");
        if (sts != null) {
            Collection<Step> steps = new ArrayList<Step>();
            String firstId = sts.getAttribute("first");
            Element[] ss = DOMUtil.getChildElements(sts);
            // A step with an unknown plugin is skipped and a warning is added to the workflow; the
            // remaining steps still load.
            for (int z = 0; z < ss.length; z++) {
                try {
                    Step step = StepXMLSerializer.fromXML(ss[z], pluginRepository);
                    steps.add(step);
                } catch (InvalidDataException ide) {
                    log.log(Level.WARNING, "Invalid step definition!", ide);
                    workflow.addWarning("gui.warning.missingPlugin");
                }
            }
            // The first step is looked up only after initSteps has registered all steps, so the
            // first attribute may name any step in the list.
            workflow.initSteps(steps);
            Step firstStep = workflow.getStep(firstId);
            workflow.setFirstStep(firstStep);
        }
        return workflow;
    }

    public static Element toXML(Document doc, Workflow workflow) {
        Element el = doc.createElement("workflow");
        el.setAttribute("id", workflow.getId());
        Element header = doc.createElement("header");
        DOMUtil.setLocalizedElementString(header, "label", workflow.getLabel());
        DOMUtil.setLocalizedElementString(header, "description", workflow.getDescription());
        el.appendChild(header);
        // No steps element is written for an empty workflow, and fromXML skips step loading when
        // that element is absent.
        if (!workflow.getSteps().isEmpty()) {
            Element sts = doc.createElement("steps");
            if (workflow.getFirstStep() != null) {
                sts.setAttribute("first", workflow.getFirstStep().getId());
            }
            for (Iterator it = workflow.getSteps().iterator(); it.hasNext();) {
                Step step = (Step) it.next();
                sts.appendChild(StepXMLSerializer.toXML(doc, step));
            }
            el.appendChild(sts);
        }
        return el;
    }
}
