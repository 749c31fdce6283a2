/*
 * Deprecated Step subclass that fills its own inherited fields from a step XML element. The
 * private constructor starts from an empty Step and lets parse read the id, plugin reference,
 * label, grid position and rotation. parse then sets up the valid parameters before applying
 * parameter values, and last collects output elements as unresolved connections to be resolved
 * later. Writing XML is refused: toElement always throws and points to StepXMLSerializer.
 */
package net.velsario.workflow.data.format.xml;

import java.util.LinkedList;
import java.util.logging.Logger;

import make.util.Strings;
import make.xml.DOMUtil;

import net.velsario.workflow.data.InvalidDataException;
import net.velsario.workflow.data.persistence.PluginRepository;
import net.velsario.workflow.model.Plugin;
import net.velsario.workflow.model.SystemException;
import net.velsario.workflow.model.step.Step;
import net.velsario.workflow.model.step.StepParameter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@Deprecated
public class StepXMLEntity extends Step implements XMLEntity {

    private static final Logger log = Logger.getLogger(StepXMLEntity.class.getName());

    private StepXMLEntity(Element el, PluginRepository plugins) {
	// These are placeholder values; parse overwrites id, label, plugin, position and rotation
	// right after.
	super(null, null, null, -1, -1);
	parse(el, plugins);
    }

    /**
     * XMLEntityFactory uses this constructor and passes -1 for both column and row.
     */
    public StepXMLEntity(Plugin plugin, int column, int row) {
	super(null, null, plugin, column, row);
    }

    private void parse(Element el, PluginRepository plugins) {
	id = el.getAttribute("id");
	if (id == null || id.length() == 0) {
	    throw new IllegalArgumentException("no id specified");
	}
	pluginName = DOMUtil.getElementString(el, "plugin-ref");
	if (pluginName == null) {
	    throw new IllegalArgumentException("no plugin specified");
	}

	label = DOMUtil.getLocalizedElementString(el, "label", false);

	// An unknown plugin reference throws InvalidDataException, unlike the IllegalArgumentException
	// thrown for a missing id, plugin-ref or position.
	plugin = plugins.getPlugin(pluginName);
	if (plugin == null) {
	    throw new InvalidDataException("Invalid plug-in reference! Plugin called '" + pluginName + "' does not exists!");
	}

	Element positionElement = DOMUtil.getUniqueTag(el, "position");
	if (positionElement == null) {
	    throw new IllegalArgumentException("no position specified");
	}
	// Row and column are both required integers; a missing attribute gives an empty string, and
	// Integer.parseInt then throws NumberFormatException.
	row = Integer.parseInt(positionElement.getAttribute("row"));
	column = Integer.parseInt(positionElement.getAttribute("column"));

	String rotationString = DOMUtil.getElementString(el, "rotation");
	// Rotation in degrees maps to a quarter-turn count: "90" is ROTATION_90, "180" is ROTATION_180
	// and "270" is ROTATION_270. A missing value, "none", "0" or any unknown text gives
	// ROTATION_NONE.
	if (rotationString != null && !rotationString.equals("none") && !rotationString.equals("0")) {
	    if (rotationString.equals("90")) {
		rotation = ROTATION_90;
	    } else if (rotationString.equals("180")) {
		rotation = ROTATION_180;
	    } else if (rotationString.equals("270")) {
		rotation = ROTATION_270;
	    } else {
		System.err.println("Unknown rotation string: " + rotationString);
		rotation = ROTATION_NONE;
	    }
	} else {
	    rotation = ROTATION_NONE;
	}

	// The valid parameters must exist before parseParameters runs, because values are applied only
	// to parameters the step already knows.
	initValidStepParameters();
	parseParameters(el);

	unresolvedConnections = new LinkedList<UnresolvedConnection>();
	Element[] os = DOMUtil.getChildElements(el, "output");
	for (int z = 0; z < os.length; z++) {
	    UnresolvedConnection con = new UnresolvedConnection();
	    con.originConnector = make.util.Strings.trim(os[z].getAttribute("name"));
	    con.targetStep = make.util.Strings.trim(os[z].getAttribute("destination"));
	    // An output without a name or destination is reported and skipped; the target input
	    // connector is read only for complete outputs.
	    if (con.originConnector == null || con.targetStep == null) {
		System.err.println("ERROR: output: name=" + con.originConnector + " destination=" + con.targetStep);
		continue;
	    }
	    con.targetConnector = make.util.Strings.trim(os[z].getAttribute("input"));
	    unresolvedConnections.add(con);
	}
    }

    /**
     * Applies each named parameter's trimmed text to the matching StepParameter. Entries that lack
     * a name or a value are skipped, and names the plugin does not define are only logged.
     */
    private void parseParameters(Element stepElement) {
	Element[] parameterElements = DOMUtil.getChildElements(stepElement, "parameter");
	for (int z = 0; z < parameterElements.length; z++) {
	    String name = make.util.Strings.trim(parameterElements[z].getAttribute("name"));
	    String valueString = make.util.Strings.trim(DOMUtil.getElementString(parameterElements[z], true));
	    if (name == null || valueString == null) {
		continue;
	    }
	    StepParameter stepParameter = getStepParameter(name);
	    if (stepParameter != null) {
		stepParameter.setValue(valueString);
		log.fine("Setting Step parameter " + stepParameter + " to step: " + this);
	    } else {
		log.info("Invalid step parameter: " + name + ". Plugin: " + plugin + " does not have such parameter!");
	    }
	}

    }

    /**
     * Always throws SystemException; XML output goes through StepXMLSerializer.toXML instead.
     */
    public Element toElement(Document doc) {
	throw new SystemException("Please, use StepXMLSerializer to serialize Step object into XML");
    }
}
