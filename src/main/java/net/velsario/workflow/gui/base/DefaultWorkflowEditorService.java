package net.velsario.workflow.gui.base;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import make.util.Resources;
import make.util.Session;

import net.velsario.workflow.data.persistence.NetWorkflowRepository;
import net.velsario.workflow.data.persistence.OptimizedNetPluginRepository;
import net.velsario.workflow.data.persistence.PluginRepository;
import net.velsario.workflow.data.persistence.URLUtils;
import net.velsario.workflow.data.persistence.WorkflowRepository;
import net.velsario.workflow.model.ApplicationException;
import net.velsario.workflow.model.VelsarioEnvironment;
import net.velsario.workflow.model.SystemException;
import net.velsario.workflow.model.Workflow;

/**
 * The default workflow editor service. It is configured from the
 * velsario environment and provides the plugin and workflow repositories,
 * the current workflow and the network resources of the editor.
 */
public class DefaultWorkflowEditorService implements WorkflowEditorService, Session {

	/**
	 * logging object
	 */

	private static final Logger log = Logger.getLogger(DefaultWorkflowEditorService.class.getName());

	/**
	 * Owner of the workflow to be opened
	 */
	private String owner;

	/**
	 * Vendor of the workflow to be opened
	 */
	private String vendor;

	/**
	 * Realm of the workflow to be opened
	 */
	private String realm;
	/**
	 * The workflow key in the backend server
	 */
	private String workflowId;
	/**
	 * The document base is its loaded from.
	 */
	private URL docBaseURL;
	/**
	 * URL used to query for the workflow (used with workflowId)
	 */
	private URL workflowCallbackURL;
	/**
	 * The number of grid columns
	 */
	private int columnsCount;
	/**
	 * The number of grid rows
	 */
	private int rowsCount;
	/**
	 * Used protocol version
	 */
	private int protocolVersion;

	/**
	 * Whether or not the Workflow is new. Initialized by
	 * the current environment.
	 */
	private boolean isNew;

	/**
	 * Whether or not the Workflow is editable. Initialized by
	 * the current environment.
	 */
	private boolean isEditable;

	/**
	 * The velsario environment.
	 */
	private VelsarioEnvironment environment;

	/**
	 * The current workflow GUI
	 */
	private WorkflowGUI workflowGUI;

	/**
	 * The plugin repository.
	 */
	private PluginRepository pluginRepository;

	/**
	 * The workflow repository.
	 */
	private WorkflowRepository workflowRepository;

	/**
	 * The Current Locale
	 */
	private Locale locale;

	/**
	 * The current workflow
	 */
	private Workflow workflow;

	/**
	 * The current workflow mode (opening/new workflow)
	 */
	private WorkMode workMode;


	/**
	 * Only the GUI is stored here. init must run before loadWorkflow, saveWorkflow or the
	 * repository getters, because the work mode and repositories are created there.
	 */
	public DefaultWorkflowEditorService(WorkflowGUI workflowGUI) {
		this.workflowGUI = workflowGUI;
	}

	/**
	 * Return the workflow id
	 * 
	 * @return the workflow id
	 */
	public String getId() {
		return workflowId;
	}

	/**
	 * Returns if the workflow is new or not
	 * 
	 * @return true/false
	 */
	public boolean isNew() {
		return isNew;
	}

	public void setIsNew(boolean isNew) {
		this.isNew = isNew;
	}

	/**
	 * Sets the current workflow
	 * 
	 * @param workflow
	 */
	@Override
	public void setWorkflow(Workflow workflow) {
		this.workflow = workflow;
	}

	/**
	 * Returns the current workflow
	 * 
	 * @return the current workflow
	 */
	@Override
	public Workflow getWorkflow() {
		return workflow;
	}

	/**
	 * Sets the velsario environment and initializes the service.
	 */
	@Override
	public void init(VelsarioEnvironment environment) {

		log.fine("Initializing Default Workflow Editor Service...");
		Resources.setSession(this);
		Resources.setLocaleSuffix("");
		this.environment = environment;
		this.owner = environment.getOwner();
		this.vendor = environment.getVendor();
		this.realm = environment.getRealm();
		this.workflowId = environment.getWorkflowId();
		this.rowsCount = environment.getRowsCount();
		this.columnsCount = environment.getColumnsCount();
		this.protocolVersion = environment.getProtocolVersion();

		// initService reads owner, vendor, realm, docBaseURL, workflowCallbackURL and isNew, so
		// all of them must be assigned before the call.
		this.docBaseURL = environment.getDocBaseURL();
		this.workflowCallbackURL = environment.getWorkflowCallbackURL();
		this.locale = environment.getLocale();
		this.isNew = environment.isNew();
		this.isEditable = environment.isEditable();
		initService();
	}

	/**
	 * Creates the repositories and the work mode.
	 */
	protected void initService() {
		// The workflow callback URL doubles as the plugin controller URL. Only a malformed URL
		// aborts initialization; other failures are logged and initialization continues.
		try {
			pluginRepository = new OptimizedNetPluginRepository(workflowCallbackURL, docBaseURL, realm, vendor, owner);
			pluginRepository.reload();
		} catch (MalformedURLException murle) {
			// the controller URL is malformed
			log.warning(murle.toString());
			throw new SystemException("Could not initialize PluginRepository!", murle);
		} catch (IOException ioe) {
			log.log(Level.WARNING, "Failure while loading plugins!" + ioe.toString(), ioe);
		} catch (Exception e) {
			log.log(Level.WARNING, "Failure while loading plugins!" + e.toString(), e);
		}

		workflowRepository = new NetWorkflowRepository(workflowCallbackURL, pluginRepository);
		// The work mode is chosen once, at init. A later setIsNew(false) does not switch it to the
		// edit mode.
		if (isNew()) {
			workMode = new NewWorkflowMode(workflowGUI, this);
		}else {			
			workMode = new EditWorkflowMode(workflowGUI, this);
		}
	}
	
	/**
	 * Returns true if the current workflow is editable
	 * 
	 * @return true/false
	 */
	public boolean isEditable() {
		return this.isEditable;
	}

	/**
	 * Saves a workflow
	 * 	 
	 * @throws ApplicationException
	 */
	@Override
	public void saveWorkflow() throws ApplicationException {
		log.fine("Saving workflow...");
		workMode.saveWorkflow();
	}

	/**
	 * Loads a workflow
	 * @return the workflow
	 */
	public Workflow loadWorkflow() {
		// The mode stores its result through setWorkflow, and that stored value is what is
		// returned.
		workMode.loadWorkflow();
		return workflow;
	}

	@Override
	public PluginRepository getPluginRepository() {
		return pluginRepository;
	}

	@Override
	public WorkflowRepository getWorkflowRepository(){
		return workflowRepository;
	}

	@Override
	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	@Override
	public Locale getLocale() {
		return this.locale;
	}

	@Override
	public ResourceBundle getResourceBundle(ClassLoader cl, String name) {
		return Resources.getResourceBundle(cl, name);
	}

	/**
	 * Similar to that of I18nService
	 */
	@Override
	public InputStream getResourceAsStream(ClassLoader cl, String name, String ext) {
		// Only these bundle names are fetched from the server. Any other name gets null and a
		// warning.
		if (name.equals("velsario.workflow.Messages") ||
				name.equals("make.swing.Dialog") ||
				name.equals("make.swing.field.ParseMessages")  ||
				name.equals("make.swing.text.Messages") ||
				name.equals("make.swing.text.ReplaceDialog")  ||
				name.equals("make.swing.il.LocaleSelect")
		) {
			try {
				// Failures here are logged and returned as null, never thrown.
				String resourceBundleCallbackURL =
					URLUtils.constructControllerURL(workflowCallbackURL.toString(), "get_resource_bundle");
				URL url = new URL(URLUtils.addQueryParam(resourceBundleCallbackURL, "class", name));
				return url.openStream();
			} catch (MalformedURLException e) {
				log.warning("malformed URL for resource: " + e.toString());
				return null;
			} catch (IOException e) {
				log.warning("warning: cannot load network resource '" + name + "'" + e.toString());
				return null;
			}
		} else {
			log.warning("request for unknown network resource " + name);
			return null;
		}
	}

}
