/*
 * Fetches a parameter's allowed options from the plugin repository on every call, keyed by plugin
 * name and slug with English labels. Any failure becomes an empty result instead of an exception.
 */
package net.velsario.workflow.model;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.velsario.workflow.data.persistence.PluginRepository;

public class DynamicParameterMeta extends SimplePluginMeta {

    private static final Logger log = Logger.getLogger(DynamicParameterMeta.class.getName());
    /**
     * Shared fallback whose entry set is returned whenever the lookup fails.
     */
    private static final Map EMPTY_VALUES = new HashMap(0);
    
    protected PluginRepository pluginRepository;

    public DynamicParameterMeta(Plugin plugin, PluginRepository pluginRepository, String name, String slug,
        String defaultValue, String regexPattern) {
        super(plugin, name, slug, defaultValue, regexPattern);
        this.pluginRepository = pluginRepository;
    }

    /**
     * Returns map entries, not bare values. A null or non-Map result also throws inside the try
     * and so ends in the empty set.
     */
    public Set getPossibleValues() {
        try {
            Map possibleValues = (Map) pluginRepository.getParameterOptions(plugin.getName(), slug, Locale.ENGLISH);
            
            log.fine("Getting possible values for parameter: " + name + " with slug: " + slug + " of plugin: " + plugin);
            
            return possibleValues.entrySet();
        } catch (Exception e) {
            log.log(Level.INFO, "Could not get the list of possible values for dynamic parameter: " + name
                + " with slug: " + slug, e);
            return EMPTY_VALUES.entrySet();
        }
    }
}
