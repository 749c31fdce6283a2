package net.velsario.workflow.data.persistence;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.Icon;

import make.util.ValueSortedMap;

import net.velsario.workflow.data.FactoryLocator;
import net.velsario.workflow.model.Plugin;

/**
 * This class implements the PluginRepository interface by using plugin
 * descriptions sent over the network. It requires a controller URL and an
 * optional document base URL to be passed to its constructor.
 */
public abstract class AbstractNetPluginRepository implements PluginRepository, NetRepository
{
	private static final Logger log = Logger.getLogger(AbstractNetPluginRepository.class.getName());

	/** URL of a servlet/dynamic script, used for sending commands to the server*/
	protected URL controllerURL;

	/** Base URL, used to access the files on the server*/
	protected URL docbase;

	/** Name of the owner*/	
	protected String owner;

	/** Name of the vendor*/	
	protected String vendor;

	/** Realm name*/
	protected String realm;

	/** String used to build dynamic parameter callbacks*/
	protected String paramOptionsCallbackURL;


	/** Map of known plugins*/
	protected Map plugins = new HashMap();

	/**
	 * Constructor.
	 * 
	 * @param _controllerURL URL to the get list servlet/script.
	 * @param _docbase URL to the document base, used for accessing the xml description files.
	 * @param _realm realm name to be stored in workflows
	 * @param _vendor	vendor name to be stored in workflows
	 * @param _owner owner name to be stored in workflows
	 * @throws MalformedURLException
	 */
	public AbstractNetPluginRepository(URL _controllerURL, URL _docbase, String _realm, String _vendor, String _owner) throws MalformedURLException
	{
		controllerURL = _controllerURL;
		if (_docbase == null)
		{
			String protocol = _controllerURL.getProtocol();
			String host = _controllerURL.getHost();
			int port = _controllerURL.getPort(); // will return -1 if not specified
			
			// Only protocol, host and port of the controller URL are used; the docbase path is "/".
			docbase = new URL(protocol, host, port, "/");
		}
		else
			docbase = _docbase;

		// The sublist callback URL is built once here; getParameterOptions adds the "name" and
		// "list" query parameters to a copy on every call.
		paramOptionsCallbackURL = URLUtils.constructControllerURL(controllerURL.toString(), "get_sublist");
		
		realm = _realm;
		vendor = _vendor;		
		owner = _owner;
	}

	/**
	 * Returns the Owner
	 * 
	 * @return String
	 */
	public String getOwner()
	{
		return owner;
	}

	/**
	 * Returns the Vendor
	 * 
	 * @return String
	 */
	public String getVendor()
	{
		return vendor;
	}

	/**
	 * Returns the Realm
	 * 
	 * @return String
	 */
	public String getRealm()
	{
		return realm;
	}

	/**
	 * Reads the plugin from a <b>reader</b>. Icons of the plugin can be included at construction time.
	 * 
	 * @param source {@link Reader} to get the xml definition of the plugin.
	 * @param icon icon to be used when displaying the plugin in the palette (optional)
	 * @return {@link Plugin} constructed from the xml definition.
	 * @throws Exception
	 */
	protected Plugin readPlugin(Reader source, Icon icon) throws Exception
	{
		// Parsing is delegated to the entity factory, and this repository is passed along as the
		// owner of the new plugin.
		return FactoryLocator.getInstance()
			.getEntityFactory()
			.createPluginEntity(this, source, icon);
	}

	/**
	 * Reloads plugins from the repository.
	 * @throws IOException
	 */
	public abstract void reload() throws IOException;

	/**
	 * Returns specific plugin by name
	 * 
	 * @param name String plugin method name
	 */
	public Plugin getPlugin(String name)
	{
		// Returns null for a name that has no entry in the map.
		return (Plugin) plugins.get(name);
	}
	
	/**
	 * Returns a collection of plugins available in this repository
	 * 
	 * @return {@link java.util.Collection Collection} collection of {@link Plugin}
	 */
	public Collection getPlugins()
	{
		// This is the map's live values view, so later changes to the map show through it, and
		// iteration order is not defined.
		return plugins.values();
	}
	
	/**
	 * Sends a request to the gate/filter requesting the options for a parameter. The plugin name
	 * and parameter name are passed as the query parameters "name" and "list".
	 * If the response content type contains "map", each line is parsed into the option map, using
	 * a '\t' character as separator between key and value; otherwise the non-empty lines are
	 * returned as a list.
	 * 
	 * @param pluginName method name of the plugin to which the parameter belongs
	 * @param paramName name of the parameter
	 * @param locale locale of the request
	 * @throws IOException
	 */
	public Object getParameterOptions(String pluginName, String paramName, Locale locale) throws IOException
	{
		String parametrizedURL = paramOptionsCallbackURL;
		parametrizedURL = URLUtils.addQueryParam(parametrizedURL, "name", pluginName);		
		parametrizedURL = URLUtils.addQueryParam(parametrizedURL, "list", paramName);
		
		URL paramOptionsScriptURL = new URL(parametrizedURL);
		log.fine("Retrieving options for parameter: " + paramName
			   + " of plugin: " + pluginName 
			   + "; Calling URL: " + paramOptionsScriptURL);
		
		log.config("Rertieving params via callback: " + paramOptionsScriptURL.toString());

		URLConnection c = paramOptionsScriptURL.openConnection();
		InputStream is = c.getInputStream(); 
		
		// The response is always decoded as UTF-8, whatever charset the server declares.
		Reader rd = new InputStreamReader(is, "utf-8");
		BufferedReader br = new BufferedReader(rd);

		// Because the test is "> 0", "map" must appear after the first character of the content
		// type. A type that starts with "map", lacks it or is missing takes the list branch.
		if (c.getContentType() != null && c.getContentType().indexOf("map") > 0)
		{

			Map map = new ValueSortedMap(String.CASE_INSENSITIVE_ORDER);
			String item;
			while ((item = br.readLine()) != null)
			{

				// Only the first tab splits the line, so "a\tb\tc" gives key "a" and value "b\tc".
				// A repeated key replaces the earlier value.
				int idx = item.indexOf('\t');
				if (idx == -1)
				{
					System.err.println("ERROR while parsing map: no tab found\n");
					continue;
				}

				String key = item.substring(0, idx);
				String value = item.substring(idx + 1);
				map.put(key, value);
			}
			return map;
		} else
		{
			List list = new LinkedList();

			String item;
			while ((item = br.readLine()) != null)
			{
				// Lines are trimmed and blank lines are dropped, so an empty response gives an
				// empty list.
				item = item.trim();
				if (item.length() > 0)
					list.add(item);
			}
			return list;
		}
	}
}
