/*
 * Wraps another ParameterMeta and memoizes its possible values in a static map shared by all
 * proxies. Every other getter is delegated unchanged.
 */
package net.velsario.workflow.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class ParameterMetaCacheProxy implements ParameterMeta {

    private static final Logger log = Logger.getLogger(ParameterMetaCacheProxy.class.getName());

    /**
     * Shared by all instances and keyed by plugin name and slug, the pair the options are looked
     * up by.
     */
    private static Map slugToValuesCacheMap;
    
    private ParameterMeta decoratedParameterMeta;
    
    
    public ParameterMetaCacheProxy(ParameterMeta decoratedParameterMeta) {
        this.decoratedParameterMeta = decoratedParameterMeta;
    }
    
    public Set getPossibleValues() {
        // The shared map is built lazily on the first lookup.
        if (slugToValuesCacheMap == null) {
            slugToValuesCacheMap = new HashMap();    
        }
        // Example: plugin "sort" with slug "order" gives key "sort/order", so two proxies for the
        // same pair share one entry.
        String key = getPlugin().getName() + "/" + getSlug();
        Set cachedValues = (Set) slugToValuesCacheMap.get(key);
        
        // Only a null from the wrapped meta is fetched again. Any non-null set, including an empty
        // one from a failed lookup, is kept for as long as the class is loaded.
        if (cachedValues != null) {
            log.fine("Found cached set of values for slug: " + getSlug());
            
            return cachedValues;
        } else {
            log.fine("Caching the set of values for slug: " + getSlug());

            Set values = decoratedParameterMeta.getPossibleValues();
            slugToValuesCacheMap.put(key, values);
            
            return values;
        }
    }

    public String getDefaultValue() {
        return decoratedParameterMeta.getDefaultValue();
    }

    public String getName() {
        return decoratedParameterMeta.getName();
    }

    public Plugin getPlugin() {
        return decoratedParameterMeta.getPlugin();
    }

    public String getSlug() {
        return decoratedParameterMeta.getSlug();
    }

    public String getRegexPattern() {
        return decoratedParameterMeta.getRegexPattern();
    }
}
