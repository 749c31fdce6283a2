/*
 * Read-only description of one plugin parameter, with its options, default and validation pattern.
 */
package net.velsario.workflow.model;

import java.util.Set;

public interface ParameterMeta {
    
    Plugin getPlugin();
    String getName();
    String getSlug();
    Set getPossibleValues();
    String getDefaultValue();
    String getRegexPattern();
}
