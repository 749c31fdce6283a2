/*
 * Converts Step objects to and from step XML elements without subclassing Step. toXML writes the
 * id, plugin reference, label, grid position, an optional rotation, every parameter that has a
 * value, and one child per outgoing connection through ConnectionXMLSerializer. fromXML reads the
 * same structure back: it builds the Step from the plugin found in the repository, sets the
 * rotation and then applies parameter values. Its parsing mirrors StepXMLEntity.
 */
package net.velsario.workflow.data.format.xml;

import java.util.Iterator;
import java.util.logging.Logger;

import make.util.LocalizedString;
import make.util.Strings;
import make.xml.DOMUtil;

import net.velsario.workflow.data.InvalidDataException;
import net.velsario.workflow.data.persistence.PluginRepository;
import net.velsario.workflow.model.Connection;
import net.velsario.workflow.model.Plugin;
import net.velsario.workflow.model.step.Step;
import net.velsario.workflow.model.step.StepParameter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StepXMLSerializer {
    
    private final static Logger log = Logger.getLogger(StepXMLSerializer.class.getName());
    
    public static Element toXML(Document doc, Step step) {
        Element stepElement = doc.createElement("step");
        stepElement.setAttribute("id", step.getId());
        stepElement.appendChild(DOMUtil.createStringElement(doc, "plugin-ref", step.getPluginName()));
        DOMUtil.setLocalizedElementString(stepElement, "label", step.getLabel());
        Element pos = doc.createElement("position");
        // The position is written as column and row attributes, which fromXML parses back as
        // integers.
        pos.setAttribute("column", "" + step.getColumn());
        pos.setAttribute("row", "" + step.getRow());
        stepElement.appendChild(pos);
        // rotationStrings is indexed by the rotation byte. A null entry means no rotation element
        // is written, and fromXML then falls back to ROTATION_NONE.
        if (Step.rotationStrings[step.getRotation()] != null) {
            stepElement.appendChild(DOMUtil.createStringElement(doc, "rotation", Step.rotationStrings[step.getRotation()]));
        }
        serializeStepParameters(doc, stepElement, step);
        // Only outgoing connections are written, so each connection appears once, under the step
        // it starts from.
        for (Iterator it2 = step.getOutgoingConnections().iterator(); it2.hasNext();) {
            Connection connection = (Connection)it2.next();
            stepElement.appendChild(ConnectionXMLSerializer.toXML(doc, connection));
        }
        return stepElement;
    }
    
    private static void serializeStepParameters(Document doc, Element stepElement, Step step) {
        for (Iterator it = step.getStepParameters().iterator(); it.hasNext();) {
            StepParameter stepParameter = (StepParameter) it.next();
            // Parameters without a value are left out rather than written as empty elements.
            if (stepParameter.hasValue()) {
                Element parameterElement = make.xml.DOMUtil.createStringElement(doc, "parameter", stepParameter.getValue());
                parameterElement.setAttribute("name", stepParameter.getName());
                stepElement.appendChild(parameterElement);
            }
        }
    }

    /**
     * A missing id, plugin-ref or position throws IllegalArgumentException, while an unknown
     * plugin throws InvalidDataException. The workflow readers catch only the latter, so a missing
     * plugin skips one step, but a malformed step aborts the whole workflow.
     */
    public static Step fromXML(Element element, PluginRepository pluginRepository) {

        String id = element.getAttribute("id");
        if (id == null || id.length() == 0) {
            throw new IllegalArgumentException("no id specified");
        }
        String pluginName = make.xml.DOMUtil.getElementString(element, "plugin-ref");
        if (pluginName == null) {
            throw new IllegalArgumentException("no plugin specified");
        }
        LocalizedString label = make.xml.DOMUtil.getLocalizedElementString(element, "label", false);
        Plugin plugin = pluginRepository.getPlugin(pluginName);
        if (plugin == null) {
            throw new InvalidDataException("Invalid plug-in reference! Plugin called '" + pluginName + "' does not exists!");
        }

        Element positionElement = make.xml.DOMUtil.getUniqueTag(element, "position");
        if (positionElement == null) {
            throw new IllegalArgumentException("no position specified");
        }
        // Integer.parseInt throws NumberFormatException when row or column is absent or not a
        // number.
        int row = Integer.parseInt(positionElement.getAttribute("row"));
        int column = Integer.parseInt(positionElement.getAttribute("column"));

        String rotationString = make.xml.DOMUtil.getElementString(element, "rotation");
        byte rotation;
        // Same mapping as StepXMLEntity: "90", "180" and "270" give ROTATION_90, ROTATION_180 and
        // ROTATION_270. Anything else gives ROTATION_NONE.
        if (rotationString != null && !rotationString.equals("none") && !rotationString.equals("0")) {
            if (rotationString.equals("90")) {
                rotation = Step.ROTATION_90;
            } else if (rotationString.equals("180")) {
                rotation = Step.ROTATION_180;
            } else if (rotationString.equals("270")) {
                rotation = Step.ROTATION_270;
            } else {
                System.err.println("Unknown rotation string: " + rotationString);
                rotation = Step.ROTATION_NONE;
            }
        } else {
            rotation = Step.ROTATION_NONE;
        }

        // Parameter values are applied only after the Step exists, because the lookup goes through
        // step.getStepParameter.
        Step step = new Step(id, label, plugin, column, row);
        step.setRotation(rotation);
        parseParameters(element, step);

        Element[] os = make.xml.DOMUtil.getChildElements(element, "output");
        for (int z = 0; z < os.length; z++) {
            Step.UnresolvedConnection con = step.new UnresolvedConnection();
            con.originConnector = make.util.Strings.trim(os[z].getAttribute("name"));
            con.targetStep = make.util.Strings.trim(os[z].getAttribute("destination"));
            if (con.originConnector == null || con.targetStep == null) {
                System.err.println("ERROR: output: name=" + con.originConnector + " destination=" + con.targetStep);
                continue;
            }
            con.targetConnector = make.util.Strings.trim(os[z].getAttribute("input"));
        }

        return step;
    }
    
    /**
     * Follows the same rules as StepXMLEntity.parseParameters: both a trimmed name and a text
     * value are required, and names the step does not know are logged at info level and ignored.
     */
    private static void parseParameters(Element stepElement, Step step) {
        Element[] parameterElements = make.xml.DOMUtil.getChildElements(stepElement, "parameter");
        for (int z = 0; z < parameterElements.length; z++) {
            String name = make.util.Strings.trim(parameterElements[z].getAttribute("name"));
            String valueString = make.util.Strings.trim(make.xml.DOMUtil.getElementString(parameterElements[z], true));
            if (name == null || valueString == null) {
                continue;
            }
            StepParameter stepParameter = step.getStepParameter(name);
            if (stepParameter != null) {
                stepParameter.setValue(valueString);
                log.fine("Setting Step parameter " + stepParameter + " to step: " + step);
            } else {
                log.info("Invalid step parameter: " + name + ". Plugin: " + step.getPluginName() + " does not have such parameter!");
            }
        }

    }
}
