package net.velsario.workflow.data.persistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import make.xml.DOMUtil;
import make.xml.DOMWriterFormat;

import net.velsario.workflow.data.format.xml.PluginXMLSerializer;
import net.velsario.workflow.model.Plugin;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Plugin repository which reads plugin definitions from XML files
 * in a base folder.
 *  
 * The class is useful for testing and when no backend server is available.
 */
public class FilePluginRepository implements PluginRepository, DOMWriterFormat
{
	private static final Logger logger = Logger.getLogger(FilePluginRepository.class.getName());

	/**
	 * Holds base file path.
	 */
	private String baseFilepath = "C:/";
	   
	/**
	 * Holds encoding of the file.
	 */
	private static final String UTF_ENCODING = "utf-8";
	
	/**
	 * Holds plugin repository
	 */
	private PluginRepository pluginRepository;
	
	/**
	 * Holds value if network lag should be simulated.
	 */
	private boolean simulateNetworkLag = false;

	/**
	 * Holds value if fail tests should be performed.
	 */
	private boolean failTest = false;

	/**
	 * Constructor.
	 * @param baseFilepath String base file path. 
	 */
	public FilePluginRepository(String baseFilepath)
	{
		this(baseFilepath, false);
	}

	/**
	 * Constructor. Used in scenarios where the finction for 'get paramter
	 *  options'  simulated a very 'slow' backend.
	 * @param baseFilepath String base file path.
	 * @param simulateNetworkLag boolean 
	 */
	public FilePluginRepository(String baseFilepath, boolean simulateNetworkLag)
	{
		// A "/" is appended so that file paths are built by plain concatenation. For example,
		// "plugins" and "Edit" give "plugins/Edit.xml".
		this.baseFilepath = baseFilepath + "/";
		this.simulateNetworkLag = simulateNetworkLag;
	}

	/**
	 * Get files from the folder, call method getPlugin() with file name and add to the collection.
	 * @return collection of plugins
	 */
	public Collection getPlugins()
	{
		logger.config("Reading plugins from: " + baseFilepath);
		
		Collection plugins = new ArrayList();
		
		File pluginsFolder = new File(baseFilepath);
		
		// The folder must exist and be a directory; otherwise listFiles yields null, and the sort
		// and loop below fail.
		File [] files = pluginsFolder.listFiles();
		
		// Sorting by file name fixes the order in which plugins are returned.
		Arrays.sort(files);

		int n = files.length;
		for(int i = 0; i < n; i++)
		{
			if(!files[i].isDirectory() && files[i].getName().endsWith(".xml"))
			{
				String fileName = files[i].getName();
				// Only ".xml" files are definitions. The text before the last dot is kept, and
				// getPlugin then looks for that name plus ".xml", so "a.b.xml" looks for "a.b.xml".
				int dotIndex = fileName.lastIndexOf(".");
				// file names without extension are used as they are
				Plugin plugin = getPlugin(dotIndex < 0 ? fileName : fileName.substring(0, dotIndex));
				// Files without a parseable XML definition are skipped; getPlugin logs why.
				if(plugin != null)
					plugins.add(plugin);
			}
		}
		
		return plugins;
	}
	
	/**
	 * Returns vendor. Always returns "Vendor".
	 */
	public String getVendor()
	{
		return "Vendor";
	}
	
	/**
	 * Returns realm. Always returns "Realm".
	 */
	public String getRealm()
	{
		return "Realm";
	}

	/**
	 * Returns owner. Always returns "Owner".
	 */
	public String getOwner()
	{
		return "Owner";
	}
	
	/**
	 * Returns specific plugin by the name.
	 */
	public Plugin getPlugin(String name)
	{
		Plugin plugin;
		Document doc;
		
		// Every failure, including unreadable or malformed XML, ends in null. A broken file is
		// logged, so it can be told from a missing plugin.
		try
		{
			File pluginFile = new File(baseFilepath + name + ".xml");
			
			if(!pluginFile.exists())
			{
				//invalid plugin name
				return null;
			}
			
			FileInputStream is = new FileInputStream(pluginFile);
			
			doc = DOMUtil.parse(is, UTF_ENCODING, DOMUtil.emptyEntityResolver);
			
			if(doc == null)
				return null;
			
			Element root = doc.getDocumentElement();
			if(root == null)
				return null;
			
			plugin = PluginXMLSerializer.fromXML(root, this);
			return plugin;
		}
		catch(Exception ioe){
			logger.warning("Can't read plugin " + name + " due to: " + ioe.toString());
		}
		
		return null;		
	}
	
	/**
	 * Method simulating control panel http session activity for test purposes. 
	 * @param pluginName name of the plugin
	 * @param parameterName name of the paramter
	 * @param locale
	 */
	public Object getParameterOptions(String pluginName, String parameterName, Locale locale)
	{
		// A TreeMap orders keys as strings, so "-10" precedes "0", "10" and "current", and the tab
		// key precedes all the others.
		Map parameterOptions = new TreeMap( );

		// With lag simulation on, every call blocks the calling thread for five seconds.
		if (simulateNetworkLag)
		{
			try { Thread.sleep(5000); } catch (Exception e) {}
		}
		// Parameter names other than the five below produce an empty map.
		if(parameterName.equals("roles"))	// parameter "Role"
		{
			parameterOptions.put("1", "--- from category ---");
			parameterOptions.put("2", "Editor");
			parameterOptions.put("3", "Editor in chief");
			parameterOptions.put("4", "Superuser");
			parameterOptions.put("5", "Trainee");
		}
		else if(parameterName.equals("template"))
		{
			parameterOptions.put("\t", "Optional template selection!");
			parameterOptions.put("test", "test");
			parameterOptions.put("2", "Template 2");
		}
		else if(parameterName.equals("opt_button"))
		{
			parameterOptions.put("default", "Default");
			parameterOptions.put("latch", "Latching");
			parameterOptions.put("disable", "Disable");
		}
		else if(parameterName.equals("actions"))
		{
			parameterOptions.put("ImageConvert", "Convert Image");
			parameterOptions.put("Saturation", "Change image saturation");
			parameterOptions.put("Margin", "Fit To Size with Margin");
			parameterOptions.put("CropMask", "Crop image with fixed width and height");
			// "Margin" is put twice. The map keeps the later text, so this list has four entries.
			parameterOptions.put("Margin", "Scale image keeping the aspect ratio");
		}
		else if (parameterName.equals("action"))
		{
			parameterOptions.put("current", "Current unfinished versions");
			parameterOptions.put("0", "None");
			parameterOptions.put("-10", "All unfinished versions");
			parameterOptions.put("10", "Old unfinished versions");
		}
		return parameterOptions;
	}
	
	/**
	 * This method mimics the plugin repositories behavior to
	 * connect to a remote service to load all plugin information.
	 * This method will throw an exception if this action failed.
	 */
	public void reload() throws IOException
	{
		// Apart from the optional one-second delay, reload loads nothing; plugins are always read
		// fresh from disk.
		if (simulateNetworkLag)
		{
			try { Thread.sleep(1000); } catch (Exception e) {}
		}
		if (failTest)
		{
			throw new IOException(
				"Plugins Load Fail Test!"
				);
		}
	}

	/**
	 * Returns true if the element must be processed using preformatted content rules.
	 * This element will get the XML "xml:space" handling attribute. Elements which are preformatted
	 * are described by their tag names. Access to the plugins and workflows' data is provided by 
	 * known elements (those inserted by the xml de-/serializers). A general set of rules for 
	 * retrieving the preformatted attribute seems not to exist at this level (except, maybe 
	 * initialization data for plugin repository gate might include this information). 
	 */
	public boolean isPreformatted(Element el)
	{
		String tag = el.getTagName();
		// Tag names are compared exactly and case-sensitively.
		return tag.equals("parameter") || tag.equals("description");
	}

	/**
	 * Returns true if the all child elements must be serialized as one flowing line. No
	 * formatting is possible within the subtree, allowing for minimization of content length.
	 */
	public boolean isFlowing(Element el)
	{
		return false;
	}

	/**
	 * Returns true if space inside the element should be preserved. Content of the element will be 
	 * preserved as it is.
	 */
	public boolean getPreserveInnerSpace(Element el)
	{
		return isPreformatted(el);
	}

	/**
	 * Returns true if space around the content of the element should be preserved. The XML parser 
	 * will activate white space preserving policy, if this method is called for the root element of 
	 * a subtree.
	 */
	public boolean getPreserveOuterSpace(Element el)
	{
		return isPreformatted(el);
	}
}
