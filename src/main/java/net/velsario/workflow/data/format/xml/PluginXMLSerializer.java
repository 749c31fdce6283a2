/*
 * Builds a Plugin model object from a plugin XML element. fromXML reads the required name
 * attribute and the header label and description, then hands the tags, the parameter definitions,
 * the optional view size and the connector children to the plugin, in that order.
 * parseParameterMetas and createConnectorFromData are helpers that each change the Plugin being
 * built. A tag without a valid id is logged and skipped, while a missing name or an unknown
 * connector element throws. The class has only static members and a private constructor, so it is
 * never instantiated.
 */
package net.velsario.workflow.data.format.xml;

import java.text.ParseException;
import java.util.logging.Level;
import java.util.logging.Logger;

import make.util.LocalizedString;
import make.util.Strings;
import make.xml.DOMUtil;

import net.velsario.workflow.data.persistence.PluginRepository;
import net.velsario.workflow.model.Connector;
import net.velsario.workflow.model.ConnectorPosition;
import net.velsario.workflow.model.ParameterMeta;
import net.velsario.workflow.model.Plugin;
import net.velsario.workflow.model.util.ParameterValidationUtils;
import net.velsario.workflow.model.util.tag.Tag;

import org.w3c.dom.Element;

public class PluginXMLSerializer {
    
    private static final Logger logger = Logger.getLogger(PluginXMLSerializer.class.getName());
    
    private PluginXMLSerializer() {
    }
    
    /**
     * Requires a non-empty name attribute. DOM's getAttribute returns an empty string for an
     * absent attribute, so the length check is what rejects a missing name. The returned plugin is
     * bound to pluginRepository through its constructor.
     */
    public static Plugin fromXML(Element element, PluginRepository pluginRepository) {
        String name = element.getAttribute("name");
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("no name specified");
        }
        Element header = DOMUtil.getUniqueTag(element, "header");

        LocalizedString label = DOMUtil.getLocalizedElementString(header, "label", false);
        // The label is optional; without one the plugin name doubles as the label, so name
        // "resize" gives label "resize".
        if (label == null) {
            label = new LocalizedString(name);
        }

        LocalizedString description = DOMUtil.getLocalizedElementString(header, "description", true);

        Plugin plugin = new Plugin(pluginRepository, name, label);
        plugin.setDescription(description);

        Element tagsElement = DOMUtil.getUniqueTag(element, XMLFormatConstants.ELEMENT_TAGS);
        if (tagsElement != null) {
            Element[] tagElements = DOMUtil.getChildElements(tagsElement, XMLFormatConstants.ELEMENT_TAG);
            if (tagElements != null) {
                for (int i = 0; i < tagElements.length; i++) {
                    Element tagElement = tagElements[i];
                    String tagId = tagElement.getAttribute(XMLFormatConstants.TAG_ID_ATTRIBUTE);
                    // Each tag needs an id that passes ParameterValidationUtils.isValidParameter.
                    // A tag without one is logged and dropped rather than failing the whole
                    // plugin.
                    if (ParameterValidationUtils.isValidParameter(tagId)) {
                        LocalizedString tagLabel = null;
                        tagLabel = DOMUtil.getLocalizedElementString(tagElement, XMLFormatConstants.TAG_LABEL_ELEMENT, true);
                        // The tag label falls back to the tag id, the same way the plugin label
                        // falls back to the plugin name.
                        if (tagLabel == null) {
                            tagLabel = new LocalizedString(tagId);
                        }
                        Tag tag = new Tag(tagId, tagLabel);
                        plugin.addTag(tag);
                        logger.fine("Added tag: " + tag + " while constructing Plugin XMLEntity named " + name);
                    } else {
                        logger.warning("Invalid tag specified for plugin: " + name + "! You should specify an id for each tag: <tag id=\"id\"></tag>! ");
                    }
                }
            }
        }

        parseParameterMetas(element, plugin);

        // Width and height default to 1 and are written to the plugin only when a size element
        // exists, so a size element without a width still sets width 1. A non-numeric value makes
        // Integer.parseInt throw NumberFormatException, which reaches the caller.
        int width = 1;
        int height = 1;
        Element view = DOMUtil.getUniqueTag(element, "view");
        if (view != null) {
            Element size = DOMUtil.getUniqueTag(view, "size");
            if (size != null) {
                String widthS = DOMUtil.getElementString(size, "width");
                if (widthS != null) {
                    width = Integer.parseInt(widthS);
                }
                plugin.setWidth(width);

                String heightS = DOMUtil.getElementString(size, "height");
                if (heightS != null) {
                    height = Integer.parseInt(heightS);
                }
                plugin.setHeight(height);
            }
        }
        Element conns = DOMUtil.getUniqueTag(element, "connectors");
        Element[] cs = DOMUtil.getChildElements(conns);
        // Each child of connectors becomes one connector, in document order, so which of two
        // same-named definitions gets renamed depends on which comes first.
        for (int z = 0; z < cs.length; z++) {
            createConnectorFromData(cs[z], plugin);
        }
        return plugin;
    }

    /**
     * Tag name selects the connector type: "input" is INPUT and "output" is OUTPUT. Any other child of
     * connectors throws InternalError.
     */
    private static void createConnectorFromData(Element el, Plugin plugin) {
        byte type;
        String tagName = el.getTagName();
        if (tagName.equals("input")) {
            type = Connector.INPUT;
        } else if (tagName.equals("output")) {
            type = Connector.OUTPUT;
        } else {
            throw new InternalError("unknown connector type: " + tagName);
        }
        String pos = make.util.Strings.trim(el.getAttribute("position"));
        ConnectorPosition position = null;
        // A position that fails to parse is logged, and the connector is still created, with a
        // null position.
        try {
            if (pos != null) {
                position = new ConnectorPosition(pos);
            }
        } catch (ParseException e){
            logger.log(Level.WARNING, "Invalid connector data!", e);
        }
        String connectorName = make.util.Strings.trim(el.getAttribute("name"));
        // A connector without a name takes its direction as its name, "input" or "output".
        if (connectorName == null) {
            connectorName = (type == Connector.INPUT) ? "input" : "output";
        }
        if (plugin.getConnector(connectorName) != null) {
            // heal duplicate connector definitions by appending underscores until the name is unique
            System.err.println("WARNING: duplicate definition of connector '" + connectorName + "' in plugin '" + plugin.getName() + "'");
            System.err.println("Activating workaround...");
            System.err.println("Please inform the plugin author about this bug!");
            System.err.println();
            // Example: if "out" and "out_" already exist, the new connector becomes "out__".
            while (plugin.getConnector(connectorName) != null) {
                connectorName += '_';
            }
        }
        String connectorLabel = DOMUtil.getElementString(el, "label");
        // The label falls back to the connector name; the description is passed on as read.
        if (connectorLabel == null) {
            connectorLabel = connectorName;
        }
        String connectorDescription = DOMUtil.getElementString(el, "description");
        plugin.createConnector(connectorName, connectorLabel, connectorDescription, type, position);
    }
    
    /**
     * Turns every parameter child of the parameters element into a ParameterMeta created by the
     * plugin, then registers it; the element's text becomes the default value. A missing name,
     * slug or regex-pattern attribute arrives as an empty string, as DOM defines, and is not
     * checked here.
     */
    private static void parseParameterMetas(Element element, Plugin plugin) {
        Element parametersElement = DOMUtil.getUniqueTag(element, XMLFormatConstants.ELEMENT_PARAMETERS);
        if (parametersElement != null) {
            Element[] parameterElements = DOMUtil.getChildElements(parametersElement, XMLFormatConstants.ELEMENT_PARAMETER);
            if (parameterElements != null) {
                for (int i = 0; i < parameterElements.length; i++) {
                    Element parameter = parameterElements[i];
                    String paramName = parameter.getAttribute(XMLFormatConstants.ATTRIBUTE_PARAMETER_NAME);
                    String slug = parameter.getAttribute(XMLFormatConstants.ATTRIBUTE_PARAMETER_SLUG);
                    String regexPattern = parameter.getAttribute("regex-pattern");
                    String defaultValue = DOMUtil.getElementString(parameter);
                    ParameterMeta parameterMeta = plugin.createParameterMeta(paramName, slug, defaultValue, regexPattern);
                    plugin.addParameterMeta(parameterMeta);
                    logger.fine("Added parameter meta: " + parameterMeta + " while creating Plugin from XML: name: " + plugin.getName());
                }
            }
        }
    }
}
