/*
 * Supplies a fixed, in-memory set of four plugins built once in the constructor. The constructor
 * creates two tags, gives each plugin its connectors and one tag, and adds the plugins to a list.
 * getPlugins returns that list and getPlugin searches it by name. Vendor, realm and owner are
 * constant strings, and getParameterOptions and reload always throw a SystemException, so callers
 * that need options or a reload cannot use this repository.
 */
package net.velsario.workflow.data.persistence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import make.util.LocalizedString;

import net.velsario.workflow.model.Connector;
import net.velsario.workflow.model.ConnectorPosition;
import net.velsario.workflow.model.Plugin;
import net.velsario.workflow.model.SystemException;
import net.velsario.workflow.model.util.tag.Tag;

/**
 * Dummy implementation of a plugin repository; reports four hard-coded plugins.
 */
public class DummyPluginRepository implements PluginRepository
{
	/**
	 * Filled only in the constructor, in the order Edit, SmartMeta, Random, Very Long Name;
	 * getPlugin searches in this order.
	 */
	private Collection<Plugin> plugins;

	public DummyPluginRepository()
	{
		// Each tag is shared by two plugins: control by Edit and Very Long Name, interactive by
		// SmartMeta and Random.
		Tag interactiveTag = new Tag("interactive", new LocalizedString("Interactive"));
		Tag controlTag = new Tag("control", new LocalizedString("Control"));
		plugins = new ArrayList<Plugin>();

		Plugin plugin1 = new Plugin(this, "Edit",  // method name
			new LocalizedString("Edit"));  // long name	

		// Edit gets one output connector on the east side and one input on the west side; every
		// connector in this constructor passes -1 as the second ConnectorPosition argument.
		plugin1.createConnector
			(
			"Connector",                                // method name              
			"connector label",
			"description",                                // String description
			Connector.OUTPUT,                                    // byte connectorType
			new ConnectorPosition(ConnectorPosition.EAST, -1));
		plugin1.createConnector
			(
			"Connector1",                                // method name
			"connector label",
			"description",                                // String description
			Connector.INPUT, new ConnectorPosition(ConnectorPosition.WEST, -1));

		plugin1.addTag(controlTag);
                    
		// SmartMeta repeats Edit's layout, with connectors named by their side instead.
		Plugin plugin2 = new Plugin(this, "SmartMeta",  // method name
			new LocalizedString("SmartMeta"));
		plugin2.createConnector
			(
			"east",                            // method name
			"connector label",
			"description",                                // String description
			Connector.OUTPUT,                                    // byte connectorType
			new ConnectorPosition(ConnectorPosition.EAST, -1));

		plugin2.createConnector
			(
			"west",                            // method name
			"connector label",
			"description",                                // String description
			Connector.INPUT, new ConnectorPosition(ConnectorPosition.WEST, -1));
   		plugin2.addTag(interactiveTag);

		// Random is the only plugin with more than one output: east, north and south, plus a
		// single input on the west.
		Plugin plugin3 = new Plugin(this, "Random",  // method name
			new LocalizedString("Random"));
		plugin3.createConnector
			(
			"east",                            // method name
			"connector label",
			"description",                                // String description
			Connector.OUTPUT,                                    // byte connectorType
			new ConnectorPosition(ConnectorPosition.EAST, -1));

		plugin3.createConnector
			(
			"north",                            // method name
			"connector label",
			"description",                                // String description
			Connector.OUTPUT, new ConnectorPosition(ConnectorPosition.NORTH, -1));

		plugin3.createConnector
			(
			"south",                            // method name
			"connector label",
			"description",                                // String description
			Connector.OUTPUT, new ConnectorPosition(ConnectorPosition.SOUTH, -1));

		plugin3.createConnector
			(
			"west",                            // method name
			"connector label",
			"description",                                // String description
			Connector.INPUT, new ConnectorPosition(ConnectorPosition.WEST, -1));
		plugin3.addTag(interactiveTag);
                    
		// This plugin has no connectors at all, only the control tag.
		Plugin plugin4 = new Plugin(this, "Very Long Name",  // method name
			new LocalizedString("Very Long Name"));

		plugin4.addTag(controlTag);
                    
		plugins.add(plugin1);
		plugins.add(plugin2);
		plugins.add(plugin3);
		plugins.add(plugin4);
	}
	
    /**
     * Returns all plugins in the repository
     */
	public Collection getPlugins()
	{
		// Returns the field itself rather than a copy, so a caller that changes the collection
		// also changes what later getPlugin calls find.
		return plugins;
	}
	
    /**
     * Returns vendor
     */
	public String getVendor()
	{
		return "Vendor";
	}
	
    /**
     * Returns realm
     */
	public String getRealm()
	{
		return "Realm";
	}
	
    /**
     * Returns owner
     */
	public String getOwner()
	{
		return "Owner";
	}
	
    /**
     * Returns plugin specified by name
     */
	public Plugin getPlugin(String name)
	{
		// Linear scan that returns the first plugin whose getName() equals the argument; with no
		// match the loop ends and null is returned.
		for(Plugin plugin : plugins)
		{
			if(plugin.getName().equals(name))
				return plugin;
		}
		
		return null;
	}
	
    /**
     * Method not implemented
     */
	public Object getParameterOptions(String pluginName, String parameterName, Locale locale)
	{
		throw new SystemException("Not implemented!");
	}
	
    /**
     * Method not implemented
     */
	public void reload()
	{
		throw new SystemException("Not implemented!");
	}
}
