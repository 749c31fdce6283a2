/*
 * Builds a Plugin model object from a plugin definition element. The constructor hands the element
 * to parse, which fills the inherited fields in a fixed order. That order is the required name,
 * the header label and description, tags, parameter metas, view size and connectors. Then come the
 * dialog element and the named lists under its <list> child. The other private and protected
 * methods are helpers of that single pass. Some missing optional parts fall back to defaults,
 * while a missing name or an unknown connector tag aborts construction.
 */
package net.velsario.workflow.data.format.xml;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;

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

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@Deprecated
public class PluginXMLEntity extends Plugin implements XMLEntity {

    private static final Logger log = Logger.getLogger(PluginXMLEntity.class.getName());

    /**
     * The <dialog> element found during parsing, kept unparsed for callers of getDialog.
     */
    protected Element dialog;

    /**
     * Parsing happens in the constructor, so an invalid element means no object is created.
     */
    public PluginXMLEntity(PluginRepository pluginRepository, Element element, Icon icon) {
        super(pluginRepository, icon);
        parse(element);
    }

    private void parse(Element element) {
        // An absent DOM attribute reads as an empty string, so the length check is what rejects a
        // plugin without a name.
        this.name = element.getAttribute("name");

        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("no name specified");
        }

        Element header = DOMUtil.getUniqueTag(element, "header");

        this.label = DOMUtil.getLocalizedElementString(header, "label", false);

        // Without a header label, the plugin name serves as the label.
        if (label == null) {
            this.label = new LocalizedString(name);
        }

        this.description = DOMUtil.getLocalizedElementString(header, "description", true);

        Element tagsElement = DOMUtil.getUniqueTag(element, "tags");
        if (tagsElement != null) {
            Element[] tagElements = DOMUtil.getChildElements(tagsElement, "tag");
            if (tagElements != null) {
                for (int i = 0; i < tagElements.length; i++) {
                    Element tagElement = tagElements[i];
                    String tagId = tagElement.getAttribute("id");
                    // Tags without a usable id are logged and skipped. A tag without a <taglabel>
                    // is labelled with its id.
                    if (ParameterValidationUtils.isValidParameter(tagId)) {
                        LocalizedString tagLabel = null;
                        tagLabel = DOMUtil.getLocalizedElementString(tagElement, "taglabel", true);
                        if (tagLabel == null) {
                            tagLabel = new LocalizedString(tagId);
                        }
                        Tag tag = new Tag(tagId, tagLabel);
                        tags.add(tag);
                        log.fine("Added tag: " + tag + " while constructing Plugin XMLEntity named " + name);
                    } else {
                        log.warning("Invalid tag specified for plugin: " + name + "! You should specify an id for each tag: <tag id=\"id\"></tag>! ");
                    }
                }
            }
        }

        // ************* PARAMETER
        this.parseParameterMetas(element);

        Element view = DOMUtil.getUniqueTag(element, "view");
        if (view != null) {
            Element size = DOMUtil.getUniqueTag(view, "size");
            if (size != null) {
                // A non-numeric width or height throws NumberFormatException. When the value is
                // missing, the current field value is passed to the setter unchanged.
                String widthS = DOMUtil.getElementString(size, "width");
                if (widthS != null) {
                    this.width = Integer.parseInt(widthS);
                }
                setWidth(width);

                String heightS = DOMUtil.getElementString(size, "height");
                if (heightS != null) {
                    this.height = Integer.parseInt(heightS);
                }
                setHeight(height);
            }
        }

        // Connectors ************************************************************************
        Element conns = DOMUtil.getUniqueTag(element, "connectors");
        Element[] cs = DOMUtil.getChildElements(conns);

        // Each child of <connectors> becomes one connector, in document order, so duplicate names
        // are resolved in that order.
        for (int z = 0; z < cs.length; z++) {
            createConnectorFromData(cs[z]);
        }

        this.dialog = DOMUtil.getUniqueTag(element, "dialog");
        Element lsel = DOMUtil.getUniqueTag(dialog, "list");

        // Parameter Cache
        if (lsel != null) {
            Element[] lss = DOMUtil.getChildElements(lsel);
            log.fine("List element found: " + lsel);
            // The cache is replaced only when <list> has children. Each child whose loadList
            // result is not null is stored under its name attribute, and a later equal name
            // overwrites an earlier one.
            if (lss.length > 0) {
                parametersCache = new HashMap(lss.length);

                for (int z = 0; z < lss.length; z++) {
                    Object list = this.loadList(lss[z]);
                    if (list != null) {
                        parametersCache.put(lss[z].getAttribute("name"), list);
                    }
                }
            }
        }

        // Parameter compatibility with older plugin format.
        parseParameterMetasBackCompat(dialog);
    }

    /**
     * Turns an <input> or <output> element into a connector; any other tag aborts with
     * InternalError. A position that fails to parse is logged and left null, and the plugin still
     * loads.
     */
    private void createConnectorFromData(Element el) {
        String tagName = el.getTagName();
        byte type;

        if (tagName.equals("input")) {
            type = Connector.INPUT;
        } else if (tagName.equals("output")) {
            type = Connector.OUTPUT;
        } else {
            throw new InternalError("unknown connector type: " + tagName);
        }

        String pos = Strings.trim(el.getAttribute("position"));
        ConnectorPosition position = null;

        try {
            if (pos != null) {
                position = new ConnectorPosition(pos);
            }
        } catch (ParseException e) {
            log.log(Level.WARNING, "Invalid connector data!", e);
        }

        String connectorName = Strings.trim(el.getAttribute("name"));

        // An unnamed connector takes its direction as its name, so a plugin with one input and one
        // output needs no names.
        if (connectorName == null) {
            connectorName = (type == Connector.INPUT) ? "input" : "output";
        }

        if (getConnector(connectorName) != null) {
            System.err.println("WARNING: duplicate definition of connector '" + connectorName + "' in plugin '" + getName() + "'");
            System.err.println("Activating workaround...");
            System.err.println("Please inform the plugin author about this bug!");
            System.err.println();

            // Underscores are appended until the name is free. If "in" and "in_" both exist, the
            // new connector becomes "in__".
            while (getConnector(connectorName) != null) {
                connectorName = connectorName + '_';
            }
        }

        String connectorLabel = DOMUtil.getElementString(el, "label");
        // The label falls back to the name; the description may stay null.
        if (connectorLabel == null) {
            connectorLabel = connectorName;
        }
        String connectorDescription = DOMUtil.getElementString(el, "description");

        createConnector(connectorName, connectorLabel, connectorDescription, type, position);
    }

    private void parseParameterMetas(Element element) {
        // parameters ----------------------------------------------------------------
        Element parametersElement = DOMUtil.getUniqueTag(element, "parameters");

        if (parametersElement != null) {
            Element[] parameterElements = DOMUtil.getChildElements(parametersElement, "parameter");

            if (parameterElements != null) {
                for (int i = 0; i < parameterElements.length; i++) {
                    Element parameter = parameterElements[i];
                    String paramName = parameter.getAttribute("name");
                    String slug = parameter.getAttribute("slug");
                    String regexPattern = parameter.getAttribute("regex-pattern");
                    String defaultValue = DOMUtil.getElementString(parameter);
                    ParameterMeta parameterMeta = createParameterMeta(paramName, slug, defaultValue, regexPattern);

                    parameterMetas.add(parameterMeta);
                    log.fine("Added parameter meta: " + parameterMeta + " while constructing Plugin XMLEntity named "
                            + name);
                }
            }
        }
    }

    private void parseParameterMetasBackCompat(Element dialog) {
    }

    /**
     * Builds a map from the <key> children, or from the <map-item> children only when there is no
     * <key>. An entry either has <source> and <dest> child elements, or a source attribute whose
     * value is read from the element itself through DOMUtil.getElementString. Later duplicate
     * sources overwrite earlier ones.
     */
    protected Map toMap(Element element) {
        Element[] ks = DOMUtil.getChildElements(element, "key");

        if (ks.length == 0) {
            ks = DOMUtil.getChildElements(element, "map-item");
        }

        Map map = new HashMap(ks.length);

        for (int z = 0; z < ks.length; z++) {
            Element k = ks[z];
            String src = DOMUtil.getElementString(k, "source");
            String dest;

            if (src == null) {
                src = Strings.trim(k.getAttribute("source"));
                dest = DOMUtil.getElementString(k);
            } else {
                dest = DOMUtil.getElementString(k, "dest");
            }

            map.put(src, dest);
        }

        return map;
    }

    /**
     * Collects DOMUtil.getElementString of every child element in order, whatever its tag.
     */
    protected List toList(Element element) {
        Element[] items = DOMUtil.getChildElements(element);
        List list = new ArrayList(items.length);

        for (int i = 0; i < items.length; i++) {
            list.add(DOMUtil.getElementString(items[i]));
        }

        return list;
    }

    public Element toElement(Document doc) {
        throw new UnsupportedOperationException("Not implemented!");
    }

    /**
     * Dispatches on the tag: <map> goes to toMap and <list> to toList. Any other tag prints an
     * error and returns null, which parse then skips.
     */
    protected Object loadList(Element element) {
        String tag = element.getTagName();

        if (tag.equals("map")) {
            return toMap(element);
        } else if (tag.equals("list")) {
            return toList(element);
        }

        System.err.println("ERROR: unknown list type " + tag);

        return null;
    }

    // Getters
    public Element getDialog() {
        return dialog;
    }
}
