/*
 * Holds fixed parameter metadata supplied at construction, and derives the slug from the name when
 * none is given. DynamicParameterMeta extends it to fetch options instead.
 */
package net.velsario.workflow.model;

import java.util.Set;

public class SimplePluginMeta implements ParameterMeta {

    protected String name;
    protected String defaultValue;
    protected String slug;
    protected String regexPattern;
    protected Set possibleValues;
    protected Plugin plugin;
    
    /**
     * Leaves possibleValues null, so getPossibleValues returns null unless a subclass overrides
     * it.
     */
    public SimplePluginMeta(Plugin plugin, String name, String slug, String defaultValue,
        String regexPattern) {
        this(plugin, name, slug, defaultValue, null, regexPattern);
    }
    
    public SimplePluginMeta(Plugin plugin, String name, String slug, String defaultValue, 
        Set possibleValues, String regexPattern) {
        this.plugin = plugin;
        this.name = name;
        this.defaultValue = defaultValue;
        this.possibleValues = possibleValues;
        this.regexPattern = regexPattern;
        // A null or whitespace-only slug falls back to the name: name "limit" with slug "  " gets
        // slug "limit".
        if (slug == null || slug.trim().equals("")) {
            this.slug = name;
        } else {
            this.slug = slug;
        }
    }
    
    public Plugin getPlugin() {
        return plugin;
    }
    
    public String getName() {
        return name;
    }
    
    public String getSlug() {
        return slug;
    }
    
    public Set getPossibleValues() {
        return possibleValues;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getRegexPattern() {
        return regexPattern;
    }
    
    public String toString() {
        return "ParamMeta[name=" + name + "; slug=" + slug + "; value=" + defaultValue + "]";
    }
}
