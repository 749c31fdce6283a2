package net.velsario.workflow.data.persistence;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedList;
import java.util.logging.Logger;

import make.io.UnixLineOutputStream;
import make.xml.DOMUtil;
import make.xml.DOMWriter;
import make.xml.DOMWriterFormat;

import net.velsario.workflow.data.FactoryLocator;
import net.velsario.workflow.data.format.xml.WorkflowXMLEntity;
import net.velsario.workflow.model.ApplicationException;
import net.velsario.workflow.model.SystemException;
import net.velsario.workflow.model.Workflow;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * This repository reads, stores and lists workflows through HTTP callbacks
 * below a base callback URL.
 */
public class NetWorkflowRepository implements WorkflowRepository, NetRepository, DOMWriterFormat
{

	/**
	 * UTF char set for the xml.
	 */
	private static final String UTF_ENCODING = "utf-8";
	
	private static final String READ_ACTION = "get_workflow_xml";
	private static final String WRITE_ACTION = "save_workflow_xml";
	private static final String LIST_ACTION = "get_workflow_list";

	/**
	 * Logger instance
	 */
	private static final Logger logger = Logger.getLogger(NetWorkflowRepository.class.getName());

	/**
	 * Base URL of the workflow callbacks
	 */
	protected URL workflowCallbackURL;
	
	/**
	 * Plugin repository configuration
	 */
	protected PluginRepository pluginRepository;
 
	/**
	 * Used URL for the read actions.
	 */
	private String readCallbackURL;

	/**
	 * Used URL for the write (save) actions.
	 */
	private String writeCallbackURL;

	/**
	 * Used URL asking for the list workflows inside the repository.
	 */
	private String listWorkflowsCallbackURL;

	/**
	 * Constructor
	 * @param workflowCallbackBase URL to the workflow callback URL.
	 * @param pluginRepository plugin repository providing realm, vendor and owner
	 * of created workflows.
	 */
	public NetWorkflowRepository(URL workflowCallbackBase, PluginRepository pluginRepository)
	{
		logger.config("Initializing NetWorkflowRepository...workflowCallbackURL: " + workflowCallbackBase.toString());
		
		workflowCallbackURL = workflowCallbackBase;
		this.pluginRepository = pluginRepository;
		// The three action URLs are derived once from the base, each by adding the action name as
		// a path segment.
		this.readCallbackURL = URLUtils.addPath(workflowCallbackBase.toString(), READ_ACTION);
		this.writeCallbackURL = URLUtils.addPath(workflowCallbackBase.toString(), WRITE_ACTION);
		this.listWorkflowsCallbackURL = URLUtils.addPath(workflowCallbackBase.toString(), LIST_ACTION);
	}


	public int getProtocolVersion()
	{
		return 3;
	}
	
	/**
	 * Creates and returns workflow.
	 * @param id workflow id
	 * @return workflow
	 */
	public Workflow create(String id)
	{
		return FactoryLocator.getInstance()
			.getEntityFactory()
			.createWorkflowEntity(
				id,
			pluginRepository.getRealm(),
			pluginRepository.getVendor(),
			pluginRepository.getOwner()
		);

	}
	
	/**
	 * This method posts the workflow XML to the save callback. 
	 * If an error occurs we throw an application exception.
	 */
	public void write(Workflow workflow) throws ApplicationException
	{
		URLConnection c = null;
		try
		{
			// Post the workflow XML
			Document doc = DOMUtil.createDocument();
			// The cast requires a workflow that implements WorkflowXMLEntity; any other Workflow
			// fails here with a ClassCastException.
			doc.appendChild( ((WorkflowXMLEntity)workflow).toElement(doc));
			
			// The workflow id is added as one more path segment after the save action.
			URL saveURL = new URL(URLUtils.addPath(writeCallbackURL, workflow.getId()));
			logger.config("Saving workflow via callback: " + saveURL.toString());
			
			c = saveURL.openConnection();
			// The request property and output mode must be set before the connection is opened for
			// writing, or URLConnection rejects them.
			c.setRequestProperty("Content-Type", "text/xml; charset=utf-8"); 
			c.setDoOutput(true);
			OutputStream os = new UnixLineOutputStream(c.getOutputStream());

			DOMWriter dw = new DOMWriter(os, UTF_ENCODING);
			dw.setFormat(this);
			dw.print(doc);
			dw.flush();
			os.close();
			
			// Get response
			logger.config("Getting Velsario response, after the save attempt...");
			// Reading the response completes the request and makes its headers available. The body
			// is not used, so the stream is closed at once.
			c.getInputStream().close();
			
			// A server error message is checked first and takes precedence over the login header.
			String msg = c.getHeaderField(ERROR_HEADER_NAME);
			if( msg != null )
			{
				logger.warning("Velsario refused to save the workflow due to: " + msg);
				throw new ApplicationException(msg);
			}
			
			// The mere presence of this header means the session is lost; its value is only
			// logged.
			boolean notLoggedInHeaderWasFound = c.getHeaderField(NOT_LOGGED_IN_HEADER_NAME) != null;
			logger.fine("Logged in Header: " + c.getHeaderField(NOT_LOGGED_IN_HEADER_NAME));
			if( notLoggedInHeaderWasFound )
			{
				throw new AuthorizationException("Your Session has expired!");
			}
		}
		catch(java.io.IOException e)
		{
			// A null connection means the failure happened before opening it, for example while
			// building the document or the URL.
			if( c == null )
			{
				// no connection
				throw new SystemException("Could not save Workflow due to " + e.toString(),	e);
			}

			// Error message in header?  Prefer this over the java socket message.
			String msg = c.getHeaderField(ERROR_HEADER_NAME);
			if( msg != null )
			{
				throw new ApplicationException( msg );
			}
			throw new ApplicationException(e.toString(), e);
		}
		
	}

	/**
	 * Returns workflow with given identifier.  If the file can not be found, a FileNotFoundException is thrown.
	 * 
	 * @param id of the workflow 
	 * @return workflow
	 * @throws IOException
	 * @throws SAXException
	 */
	public Workflow read(String id) throws IOException, SAXException
	{
		// Add timestamp to avoid caching.
		String readWorkflowCallback = URLUtils.addPath(readCallbackURL, id);
		// For example, "?t=" followed by the current epoch milliseconds makes every read URL
		// distinct.
		readWorkflowCallback = URLUtils.addQueryParam(readWorkflowCallback, "t", Long.toString(Calendar.getInstance().getTimeInMillis()) );

		URL loadURL = new URL(readWorkflowCallback);		
		logger.config("Reading workflow via callback: " + loadURL.toString());	

		URLConnection c = loadURL.openConnection();
		
		InputStream is;
		// FileNotFoundException must stay ahead of IOException because it is a subclass. HTTP
		// connections raise it for a missing resource, so callers can still tell a missing
		// workflow apart.
		try
		{
			is = c.getInputStream();
		}
		catch( FileNotFoundException fnfe )
		{
			logger.warning("Workflow can not be read: " + fnfe.toString());
			String msg = c.getHeaderField(ERROR_HEADER_NAME);
			if(msg == null)
			{
				throw fnfe;
			}
			// The server's message replaces the exception text while the exception type is kept.
			throw new FileNotFoundException( msg );
		}
		catch( IOException e )
		{
			logger.warning("Could not load workflow xml due to: " + e.toString());

			// Error message in header?  Prefer this over the java socket message.
			String msg = c.getHeaderField(ERROR_HEADER_NAME);
			if(msg == null)
			{
				throw e;
			}
			throw new IOException( msg );
		}
		
		Document doc = DOMUtil.parse(is, UTF_ENCODING, DOMUtil.emptyEntityResolver);
		
		// An empty response gives a plain Workflow with the requested id rather than a
		// factory-built entity.
		if( doc == null )
		{
			// return new instance with given ID
			return new Workflow(
			id,
			pluginRepository.getRealm(),
			pluginRepository.getVendor(),
			pluginRepository.getOwner()
			);
		}
		
		Element root = doc.getDocumentElement();				
		if( root == null )
		{
			// return new instance with given ID
			return new Workflow(
			id,
			pluginRepository.getRealm(),
			pluginRepository.getVendor(),
			pluginRepository.getOwner()
		);
		}

		// A factory-built entity from the parsed document root.
		return FactoryLocator.getInstance().getEntityFactory().createWorkflowEntity(pluginRepository, root);
	}
    /**
     * Method returns a collection of information about workflows 
     * available to the current user in the repository.
     */
 	public Collection list() throws IOException
    {
        // The list URL has no timestamp parameter. Each non-blank, trimmed response line counts as
        // one entry.
        URL loadURL = new URL(listWorkflowsCallbackURL);        
        URLConnection c = loadURL.openConnection();
        
        InputStream is = c.getInputStream(); 
		InputStreamReader isr = new InputStreamReader(is, "utf-8");
		BufferedReader rd = new BufferedReader(isr);
		Collection list = new LinkedList();

		String line;
		while ((line = rd.readLine()) != null)
		{
			line = line.trim();
			if (line.length() > 0)
				list.add(line);	
		}
		return list;
    }
    
	/**
	 * Returns <code>true</code> if a workflow with the specified identifier exists.
	 */
    public boolean exists(String id) throws IOException
    {
        // Every call fetches the whole list, and the id must equal a trimmed line exactly,
        // including case.
        return list().contains(id);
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
