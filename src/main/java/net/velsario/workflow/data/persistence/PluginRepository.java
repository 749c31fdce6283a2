package net.velsario.workflow.data.persistence;

import java.io.IOException;
import java.util.Collection;
import java.util.Locale;

import net.velsario.workflow.model.Plugin;

/**
 * This repository contains plugin descriptors which are read e.g. from a remote system.
 */
public interface PluginRepository {

    /**
     * Either loads plugin descriptors from a persistant storage and/or from a remote server.
     */
    void reload() throws IOException;

    /**
     * Returns the preconfigured vendor for which descriptors are retrieved.
     */
    String getVendor();

    /**
     * Returns the preconfigured realm for which descriptors are retrieved.
     */
    String getRealm();

    /**
     * Returns the preconfigured owner for which descriptors are retrieved.
     */
    String getOwner();

    /**
     * Returns a specific plugin loaded earlier or null if the plugin does not exist.
     */
    Plugin getPlugin(String pluginName);

    /**
     * Returns a collection of all plugins known by the repository.
     */
    Collection getPlugins();

    /**
     * Returns the possible options for a specified select[one|many] parameter of a
     * given plugin.
     *
     * @param parameterName a name of a parameter of type select[one|many]
     *
     * @return an array of strings or a map of strings to strings if options
     * are given.
     */
    Object getParameterOptions(String pluginName, String parameterName, Locale locale) throws IOException;

}
