package net.velsario.workflow.data.persistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.logging.Logger;

import make.io.UnixLineOutputStream;
import make.xml.DOMUtil;
import make.xml.DOMWriter;
import make.xml.DOMWriterFormat;

import net.velsario.workflow.data.format.xml.WorkflowXMLSerializer;
import net.velsario.workflow.model.ApplicationException;
import net.velsario.workflow.model.SystemException;
import net.velsario.workflow.model.Workflow;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Workflow repository which reads and writes workflow definitions as XML
 * files in a base folder.
 * The class is useful for testing and when no backend server is available.
 */
public class FileWorkflowRepository implements WorkflowRepository, DOMWriterFormat
{
	/**
	 * Holds base file path.
	 */
	private String baseFilepath = "C:/";

	/**
	 * Holds encoding of the file.
	 */	
	private static final String UTF_ENCODING = "utf-8";

	/**
	 * Holds loger instance
	 */
	private static final Logger logger = Logger.getLogger(FileWorkflowRepository.class.getName());

	/**
	 * Holds plugin repository
	 */
	private PluginRepository pluginRepository;

	/**
	 * Constructor.
	 * @param baseFilepath String base file path. 
	 * @param pluginRepository plugin repository
	 */
	public FileWorkflowRepository(String baseFilepath, PluginRepository pluginRepository)
	{
		// The appended "/" lets workflow ids be joined directly into file paths, for example "wf"
		// and "42" give "wf/42.xml".
		this.baseFilepath = baseFilepath + "/";
		this.pluginRepository = pluginRepository;
	}
	
	/**
	 * Creates and returns workflow.
	 * @param id workflow id
	 * @return workflow
	 */
	public Workflow create(String id)
	{
		// Realm, vendor and owner come from the plugin repository. Nothing touches the disk until
		// write is called.
		return new Workflow(
			id,
			pluginRepository.getRealm(),
			pluginRepository.getVendor(),
			pluginRepository.getOwner()
		);

	}

	/**
	 * Saves the workflow. This method writes workflow into a file. 
	 * If an error occurs we throw an application exception.
	 * @param workflow
	 */
	public void write(Workflow workflow) throws ApplicationException
	{
		OutputStream os;
		Document doc;
		try
		{
			// The workflow id becomes the file name, so writing an existing id overwrites that
			// file.
			File outputFile = new File(baseFilepath + workflow.getId() + ".xml");

			if(! outputFile.exists())
				outputFile.createNewFile();
			
			FileOutputStream fstream = new FileOutputStream(outputFile);
			os = new UnixLineOutputStream(fstream);

			doc = DOMUtil.createDocument();
			doc.appendChild(WorkflowXMLSerializer.toXML(doc, workflow));
			DOMWriter dw = new DOMWriter(os, UTF_ENCODING);
			// This object supplies the formatting rules: "parameter" and "description" elements
			// keep their whitespace.
			dw.setFormat(this);
			dw.print(doc);
			dw.flush();
			os.close();
		}
		catch(FileNotFoundException fnfe)
		{
			throw new ApplicationException("Can't write to file!", fnfe);	
		}
		catch(IOException ioe)
		{
			// Both failure kinds reach callers as ApplicationException, with the original
			// exception kept as the cause.
			throw new ApplicationException("Can't write to file!", ioe);	
		}
	}

	/**
	 * Method reads workflow based on id.
	 * @param id workflow id
	 * @return workflow
	 */
	public Workflow read(String id) throws IOException, SAXException
	{
		File workflowFile = new File(baseFilepath + id + ".xml");
		logger.config("Reading workflow from: " + workflowFile.toString());

		// Unlike FilePluginRepository, a missing file is an error here, not a null result.
		if(!workflowFile.exists())
			throw new FileNotFoundException("Missing file: " + workflowFile);
		
  		FileInputStream is = new FileInputStream(workflowFile);

		Document doc = DOMUtil.parse(is, UTF_ENCODING, DOMUtil.emptyEntityResolver);

		// An empty parse result yields a new, empty workflow carrying the requested id instead of
		// an error.
		if(doc == null)
		{
			return new Workflow(
				id,
				pluginRepository.getRealm(),
				pluginRepository.getVendor(),
				pluginRepository.getOwner()
			);
		}
		
		Element root = doc.getDocumentElement();
		if(root == null)
		{
			return new Workflow(
				id,
				pluginRepository.getRealm(),
				pluginRepository.getVendor(),
				pluginRepository.getOwner()
			);
		}

		return WorkflowXMLSerializer.fromXML(root, pluginRepository);
	}

    /**
     * Listing workflows is not implemented; always throws a SystemException.
     */
 	public Collection list() throws IOException
	{
		// Always throws, so callers that need a listing must use another repository.
		throw new SystemException("Not implemented!");
	}
	
	/**
	 * Returns <code>true</code> if a workflow with the specified identifier exists.
	 */
	public boolean exists(String id) throws IOException
	{
		File workflowFile = new File(baseFilepath + id + ".xml");
		// Only the file's presence is checked, not whether it holds a valid workflow.
		return workflowFile.exists();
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
