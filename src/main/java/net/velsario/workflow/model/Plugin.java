/*
 * Describes one plugin type: its name, localized label, clamped grid size, tags, named connectors
 * and parameter metadata. Connectors are built and registered through createConnector. Parameter
 * metas come from createParameterMeta wrapped in a cache proxy, and must be added with
 * addParameterMeta before they can be found. Option lookups go to the repository through a
 * per-plugin cache.
 */
package net.velsario.workflow.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import javax.swing.Icon;

import make.util.Debug;
import make.util.LocalizedString;

import net.velsario.workflow.data.persistence.PluginRepository;
import net.velsario.workflow.model.util.tag.Tag;
import net.velsario.workflow.model.util.tag.Taggable;

public class Plugin implements Taggable {

    public static final Tag INTERACTIVE_TAG = new Tag("interactive");

    private static final Logger log = Logger.getLogger(Plugin.class.getName());

    protected PluginRepository pluginRepository;
    protected String name;
    protected Set tags;
    protected LocalizedString label;
    protected LocalizedString description;
    protected int width = 1;
    protected int height = 1;
    protected Icon icon;
    /**
     * Keyed by connector name; a second connector with the same name replaces the first.
     */
    protected Map connectors = new HashMap();
    /**
     * Holds options per parameter slug and is created only when the first non-null options arrive.
     */
    protected Map parametersCache;
    
    protected List parameterMetas;

    /**
     * Leaves name, label and description null. The TreeSet uses natural ordering, so any tags
     * added must be mutually comparable.
     */
    public Plugin(PluginRepository pluginRepository, Icon icon) {
        this.pluginRepository = pluginRepository;
        this.icon = icon;
        this.tags = new TreeSet();
        parameterMetas = new ArrayList();
    }
    
    public Plugin(PluginRepository pluginRepository,  String name, LocalizedString label) {
        this(pluginRepository, null);
        this.label = label;
        this.name = name;
    }

    /**
     * Clamps into 1..8: 0 becomes 1 and 12 becomes 8.
     */
    public void setWidth(int width) {
        if (width < 1) width = 1;
        if (width > 8) width = 8;
        this.width = width;
    }

    public void setHeight(int height) {
        if (height < 1) height = 1;
        if (height > 8) height = 8;
        this.height = height;
    }
    
    /**
     * A null label prints as "null" here, whereas toString(Locale) dereferences it.
     */
    public String toString() {
        return label + " (" + name + ".pm)";
    }

    public String toString(Locale locale) {
        return label.get(locale) + " (" + name + ".pm)";
    }

    public String getName() {
        return name;
    }

    public LocalizedString getLabel() {
        return label;
    }

    public LocalizedString getDescription() {
        return description;
    }
    
    public void setDescription(LocalizedString description) {
        this.description = description;
    }
        
    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Icon getIcon() {
        return icon;
    }

    public boolean isInteractive() {
        return hasTag(INTERACTIVE_TAG);
    }

    public Connector createConnector(String name, String label, String description, byte type, ConnectorPosition position) {
        Connector c = new Connector(this, name, label, description, type, position);
        connectors.put(c.getName(), c);
        return c;
    }

    public List getParameterMetas() {
        return parameterMetas;
    }

    public void addParameterMeta(ParameterMeta paramMeta) {
        parameterMetas.add(paramMeta);
    }

    /**
     * Matches on name, not slug. Returns the first match in insertion order, or null.
     */
    public ParameterMeta getParameterMeta(String name) {
        for (Iterator i = getParameterMetas().iterator(); i.hasNext();) {
            ParameterMeta parameterMeta = (ParameterMeta) i.next();
            if (parameterMeta.getName().equals(name)) {
                return parameterMeta;
            }
        }
        
        return null;
    }
    
    /**
     * Checks the cache by slug, then asks the repository; only non-null answers are cached, so a
     * null or a failure is retried on the next call. Failures are reported through Debug and yield
     * null. The cache ignores locale, so options first loaded in one locale are returned for every
     * other locale.
     */
    public Object getParameterOptions(String paramSlugName, Locale locale) {
        Object parameterOptions = 
            parametersCache == null ? null : parametersCache.get(paramSlugName);
        
        if (parameterOptions == null) {
            try {
                parameterOptions = pluginRepository.getParameterOptions(name, paramSlugName, locale);
                                
                if (parameterOptions != null) {
                    if (parametersCache == null) {
                        parametersCache = new HashMap();
                    }
                    
                    parametersCache.put(paramSlugName, parameterOptions);
                }
            } 
            catch (Exception e) {
                Debug.report(e, "could not load available options for parameter: " + paramSlugName + " for plugin: " 
                    + this);
            }
        }
        
        log.fine("For parameter: " + paramSlugName + ", locale: " + locale 
            + " got the following options: " + parameterOptions);
        
        return parameterOptions;
    }
    
    /**
     * The new meta is not added to this plugin; call addParameterMeta to register it.
     */
    public ParameterMeta createParameterMeta(String name, String slug, String defaultValue, String regexPattern) {
        return new ParameterMetaCacheProxy(new DynamicParameterMeta(this, pluginRepository, name, slug, 
            defaultValue, regexPattern));
    }

    public Set getTags() {
        return tags;
    }

    public void addTag(Tag tag) {
        tags.add(tag);
    }

    public void removeTag(Tag tag) {
        tags.remove(tag);
    }

    /**
     * Linear scan with equals, independent of the TreeSet's ordering.
     */
    public boolean hasTag(Tag tag) {
        for (Iterator i = tags.iterator(); i.hasNext();) {
            Tag assignedTag = (Tag) i.next();
            if (tag.equals(assignedTag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first INPUT connector in HashMap iteration order, so with several inputs which
     * one comes back is not fixed. Returns null if there is none.
     */
    public Connector getInputConnector() {
        for (Iterator it = connectors.values().iterator(); it.hasNext();) {
            Connector c = (Connector) it.next();
            if (c.getType() == Connector.INPUT) {
                return c;
            }
        }
        return null;
    }

    public Connector getConnector(String name) {
        return (Connector) connectors.get(name);
    }

    /**
     * Live view of the connector map's values.
     */
    public Collection getConnectors() {
        return connectors.values();
    }

    /**
     * Compares direction and index through ConnectorPosition.equals, and returns null when no
     * connector sits at that position.
     */
    public Connector findConnector(ConnectorPosition pos) {
        for (Iterator it = connectors.values().iterator(); it.hasNext();) {
            Connector c = (Connector) it.next();
            if (pos.equals(c.getPosition())) {
                return c;
            }
        }
        return null;
    }

}
