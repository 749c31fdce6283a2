package net.velsario.workflow.model.step;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import make.util.LocalizedString;

import net.velsario.workflow.model.Connection;
import net.velsario.workflow.model.Connector;
import net.velsario.workflow.model.ConnectorPosition;
import net.velsario.workflow.model.ParameterMeta;
import net.velsario.workflow.model.Plugin;
import net.velsario.workflow.model.SystemException;
import net.velsario.workflow.model.Workflow;
import net.velsario.workflow.model.event.ChangeType;
import net.velsario.workflow.model.event.ModelChangeEvent;
import net.velsario.workflow.model.event.ModelChangeListener;

/**
 * A placed plugin instance inside a workflow. It owns its outgoing connections and mirrors them in
 * the target steps' incoming collections.
 */
public class Step {

	protected int row;
	protected int column;

	/**
	 * Size of the step, taken from the plugin when the step is resolved.
	 */
	protected int width = 1;
	/**
	 * This stays at 1 by 1 until resolveAll copies the plugin's size. isAt and intersects use
	 * these fields, so an unbound step covers one cell.
	 */
	protected int height = 1;
	protected Plugin plugin;
	protected Workflow workflow;

	protected Collection outgoingConnections = new LinkedList();

	/**
	 * Constructing one registers it with the enclosing step, creating the list if needed. Its
	 * fields are read only in resolveAll, which then drops the list.
	 */
	public class UnresolvedConnection {
		public String originConnector;
		public String targetStep;
		public String targetConnector;

		public UnresolvedConnection() {
			if (Step.this.unresolvedConnections == null)
				Step.this.unresolvedConnections = new LinkedList();
			Step.this.unresolvedConnections.add(this);
		}
	}

	public static final String INTERACTIVE_STEP_PARAMETER_ID = "interactive";

	/**
	 * No rotation
	 */
	public final static byte ROTATION_NONE = 0;

	/**
	 * Rotation 90 deg. clockwise
	 */
	public final static byte ROTATION_90 = 1;

	/**
	 * Rotation 180 deg.
	 */
	public final static byte ROTATION_180 = 2;

	/**
	 * Rotation 270 deg. clockwise a.k.a. 90 deg. counter clockwise
	 */
	public final static byte ROTATION_270 = 3;

	/**
	 * Connector directions per rotation (0 = north, 1 = south, 2 = west, 3 = east).
	 */
	public final static byte[][] rotatedDirections =
		{
			{ 0, 1, 2, 3 },
			{ 3, 2, 0, 1 },
			{ 1, 0, 3, 2 },
			{ 2, 3, 1, 0 },
		};

	/**
	 * Indexed by ROTATION_* value. Index 0 is null for no rotation.
	 */
	public final static String[] rotationStrings = { null, "90", "180", "270" };

	/**
	 * Unique id of the step within its workflow
	 */
	protected String id;

	/**
	 * Name of the plugin
	 */
	protected String pluginName;

	/**
	 * The label of the step
	 */
	protected LocalizedString label;

	/**
	 * Mapped to ROTATION_* constants, this
	 * is the rotation of the plugin clockwise from canonical rotation.
	 */
	protected byte rotation = ROTATION_NONE;

	protected List stepParameters;

	protected Collection incomingConnections = new LinkedList();

	/**
	 * Null except between the creation of the first UnresolvedConnection and resolveAll.
	 */
	protected Collection unresolvedConnections;

	/**
	 * Contains modelChangeListeners, waiting for changes (e.g. svg view)
	 */
	protected Collection modelChangeListeners = new LinkedList();

	/**
	 * Contains stepListeners, waiting for step changes 
	 */
	protected Collection stepListeners = new LinkedList();

	private static final Logger log = Logger.getLogger(Step.class.getName());

	/**
	 * Construct a Step object to insert it into a workflow.
	 * 
	 * @param label The label of the step
	 * @param plugin The plugin implementing the functionality which this step represents
	 * @param column Column where the step is located on the editor.
	 * @param row Row where the step is located on the editor.
	 */
	public Step(
		LocalizedString label,
		Plugin plugin,
		int column,
		int row) {

		// The null id is replaced by a generated one when the step is resolved into a workflow.
		this(
			null,
			label,
			plugin,
			column,
			row);
	}

	/**
	 * Construct a Step object for deserialization.
	 * 
	 * @param id The id of the step
	 * @param label The label of the step
	 * @param plugin The plugin implementing the functionality which this step represents
	 * @param column Column where the step is located on the editor.
	 * @param row Row where the step is located on the editor.
	 */
	public Step(
		String id,
		LocalizedString label,
		Plugin plugin,
		int column,
		int row) {
		// The list must exist before initValidStepParameters adds to it. plugin must be non-null,
		// since its name and parameter metas are read here. Subclass overrides of
		// initStepParametersCompat run during this constructor, before subclass fields are
		// initialised.
		this.stepParameters = new ArrayList();
		this.id = id;
		this.plugin = plugin;
		this.pluginName = plugin.getName();
		this.row = row;
		this.column = column;
		this.label = label;
		initValidStepParameters();
	}

	/**
	 * Register a listener that is to be informed of changes that occur
	 * to this step
	 * 
	 * @param stepListener a stepListener which has to be informed of changes
	 */
	public void addStepListener(StepListener stepListener) {
		log.fine("Adding " + stepListener + " to the list of listeners");
		stepListeners.add(stepListener);
	}

	/**
	 * Register a listener that is to be informed of changes that occur
	 * to this step
	 * 
	 * @param modelChangeListener a modelChangeListener which has to be informed of changes
	 */
	public void addModelChangeListener(ModelChangeListener modelChangeListener) {
		log.fine("Adding " + modelChangeListener + " to the list of listeners");
		modelChangeListeners.add(modelChangeListener);
	}

	/**
	 * Adds a step parameter to this step.
	 * 
	 * @param stepParameter step parameter to be added
	 */
	public void addStepParameter(StepParameter stepParameter) {
		stepParameters.add(stepParameter);
	}

	/**
	 * Instantiates a connection. If out is allready connected, this
	 * call will disconnect and re-connect.
	 * 
	 * @param out
	 * @param dest
	 * @param destConnector
	 * @return the new connection
	 */
	public Connection connect(
		Connector out,
		Step dest,
		Connector destConnector) {

		if (dest == this) {
			throw new IllegalArgumentException(
				"Could not connect Step: " + this + ". Source and destination Stepts are the same!");
		}

		Connection oldConnection = null;
		// An origin connector holds at most one outgoing connection. An existing one is removed
		// first, so listeners get stepDisconnected before stepConnected. Connectors are compared
		// by identity.
		for (Iterator it = outgoingConnections.iterator(); it.hasNext();) {
			Connection connection = (Connection) it.next();
			if (connection.getOriginConnector() == out) {
				oldConnection = connection;
				disconnect(oldConnection);
				break;
			}
		}

		Connection connection = new Connection(this, out, dest, destConnector);

		// Each connection is recorded on both ends. disconnect removes it from both.
		dest.incomingConnections.add(connection);
		outgoingConnections.add(connection);

		fireChange(ChangeType.CONNECTION_ADDED_CHANGE_TYPE);
		fireStepConnected(connection);

		return connection;
	}

	/**
	 * Disconnects an outgoing connection of this step. 
	 * 
	 * @param connection
	 */
	public void disconnect(Connection connection) {
		// Only the origin step may disconnect a connection.
		if (connection.getOriginStep() != this) {
			throw new InternalError();
		}

		connection.getTargetStep().incomingConnections.remove(connection);
		outgoingConnections.remove(connection);

		fireChange(ChangeType.CONNECTION_REMOVED_CHANGE_TYPE);
		fireStepDisconnected(connection);
	}

	public Step duplicate() {
		if (plugin == null) {
			return null;
		}

		// The copy has no id, no workflow, no connections, and position -1,-1. Its rotation is
		// ROTATION_NONE and it shares the same label object. Parameter values are copied by name,
		// and a parameter the copy lacks is added to it.
		Step step = new Step(label, plugin, -1, -1);
		Iterator it = stepParameters.iterator();
		while (it.hasNext()) {
			StepParameter originalStepParameter = (StepParameter) it.next();
			if (step.getStepParameter(originalStepParameter.getName()) == null) {
				step.addStepParameter(new StepParameter(originalStepParameter.getParameterMeta()));
			}
			step.getStepParameter(originalStepParameter.getName()).setValue(originalStepParameter.getValue());
		}

		return step;
	}

	/**
	 * Returns the connector at subcol, subrow on the given side
	 * of the step.
	 * 
	 * @param subcol
	 * @param subrow
	 * @param direction
	 * 
	 * @return connector or <code>null</code> if an appropriate connector could
	 * not be found
	 */
	public Connector findConnector(
		int subcol,
		int subrow,
		byte direction) {

		// Cells are checked against the plugin's unrotated size. For a plugin 3 wide and 2 high,
		// SOUTH at subcol 2, subrow 1 gives position (1, 2); subrow 0 gives null.
		if (plugin == null) {
			return null;
		}

		int index;

		/* transform to canonic */
		switch (direction) {
			case ConnectorPosition.NORTH :

				// if at other then north row, definitly not a north connector 
				if (subrow != 0) return null;
				index = subcol;

				break;

			case ConnectorPosition.SOUTH :
				// if at other then south row, definitly not a south connector 
				if (subrow != plugin.getHeight() - 1) return null;
				index = subcol;

				break;

			case ConnectorPosition.WEST :
				// if at other then west column, definitly not a west connector

				if (subcol != 0) return null;
				index = subrow;

				break;

			case ConnectorPosition.EAST :
				// if at other then east column, definitly not a east connector
				if (subcol != plugin.getWidth() - 1) {
					return null;
				}
				index = subrow;

				break;

			default :
				throw new SystemException("invalid direction " + direction);
		}

		ConnectorPosition cpos = new ConnectorPosition(direction, index);

		// see if there is a matching connector
		return plugin.findConnector(cpos);
	}

	/**
	 * Fires that a new stepConnection was added to this step.
	 * This will notify all stepListeners registered on this step
	 * of this event.
	 * 
	 * @param connection Connection which was added.
	 */
	protected void fireStepConnected(Connection connection) {
		Iterator i = stepListeners.iterator();
		while (i.hasNext()) {
			StepListener stepListener = (StepListener) i.next();
			stepListener.stepConnected(connection);
		}
	}

	/**
	 * Fires that a stepConnection was removed from this step.
	 * This will notify all stepListeners registered on this step
	 * of this event.
	 * 
	 * @param connection Connection which was removed.
	 */
	protected void fireStepDisconnected(Connection connection) {
		Iterator i = stepListeners.iterator();
		while (i.hasNext()) {
			StepListener stepListener = (StepListener) i.next();
			stepListener.stepDisconnected(connection);
		}
	}

	protected void fireChange() {
		fireChange(ChangeType.UNKNOWN_CHANGE_TYPE);
	}

	/**
	 * Fires a {@link ModelChangeEvent} to all listeners that registered in this step and to the listener of the workflow it belongs to.
	 * 
	 * @param changeType detailed information about which change occured.
	 */
	protected void fireChange(ChangeType changeType) {
		// The event source is this step. The workflow re-fires with its own event.
		ModelChangeEvent modelChangeEvent = new ModelChangeEvent(this, changeType);

		Iterator i = modelChangeListeners.iterator();
		while (i.hasNext()) {
			ModelChangeListener modelChangeListener = (ModelChangeListener) i.next();
			modelChangeListener.stateChanged(modelChangeEvent);
		}

		//inform workflow listeners
		if (workflow != null)
			workflow.fireChange(changeType);
	}

	public Collection getOutgoingConnections() {
		return Collections.unmodifiableCollection(outgoingConnections);
	}

	public Collection getIncomingConnections() {
		return Collections.unmodifiableCollection(incomingConnections);
	}

	/**
	 * @param connector Connector from which the connections are requested
	 * @return Collection(Connection) of connections
	 */
	public Collection getConnections(Connector connector) {
		Collection connections = new LinkedList();
		// Input connectors are matched against incoming connections, all others against outgoing
		// ones, by identity.
		if (connector.isInputConnector()) {
			for (Iterator it = incomingConnections.iterator(); it.hasNext();) {
				Connection connection = (Connection) it.next();
				if (connection.getTargetConnector() == connector) {
					connections.add(connection);
				}
			}
		} else {
			for (Iterator it = outgoingConnections.iterator(); it.hasNext();) {
				Connection connection = (Connection) it.next();
				if (connection.getOriginConnector() == connector) {
					connections.add(connection);
				}
			}
		}
		return Collections.unmodifiableCollection(connections);
	}

	/**
	 * Returns the workflow this step belongs to.
	 * 
	 * @return The workflow the step is part of.
	 */
	public Workflow getWorkflow() {
		return workflow;
	}

	public int getRow() {
		return row;
	}

	public int getColumn() {
		return column;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getId() {
		return id;
	}

	public String getPluginName() {
		return pluginName;
	}

	public Plugin getPlugin() {
		return plugin;
	}

	public byte getRotation() {
		return rotation;
	}

	public LocalizedString getLabel() {
		return label;
	}

	/**
	 * Returns the live list. Changes made through it alter this step.
	 */
	public List getStepParameters() {
		return stepParameters;
	}

	public StepParameter getStepParameter(String name) {
		for (Iterator i = getStepParameters().iterator(); i.hasNext();) {
			StepParameter parameter = (StepParameter) i.next();
			if (parameter.getName().equals(name)) {
				return parameter;
			}
		}

		return null;
	}

	/**
	 * Called at the end of initValidStepParameters(). Does nothing here;
	 * can be overridden to handle backwards compatibility of parameters.
	 */
	protected void initStepParametersCompat() {
	}

	/**
	 * Initializes the valid parameters for this step. The valid parameters
	 * are determined by the plugin they are associated to. This method is
	 * called implictly by the constructor.
	 * 
	 */
	protected void initValidStepParameters() {

		log.fine("Initializing valid step parameters: " + plugin);

		for (Iterator i = plugin.getParameterMetas().iterator(); i.hasNext();) {
			ParameterMeta parameterMeta = (ParameterMeta) i.next();
			StepParameter stepParameter = new StepParameter(parameterMeta);
			stepParameters.add(stepParameter);
		}
		initStepParametersCompat();
	}

	/**
	 * @return boolean  true, if step is in the given row and column
	 */
	public boolean isAt(int _column, int _row) {

		// Ranges are half-open. A step at column 2 with width 3 covers columns 2, 3 and 4.
		return _row >= this.row
			&& _row < this.row + this.height
			&& _column >= this.column
			&& _column < this.column + this.width;
	}

	/**
	 * Returns true, if the step represents an interactive plugin and
	 * interaction is enabled for this step
	 * @return boolean
	 */
	public boolean isInteractive() {
		// The interactive flag is a combination between the plugin and the
		// step instance parameter
		return plugin.isInteractive() & isInteractiveEnabled();
	}
	
	/**
	 * Decide if interaction is enabled for this step. The step is enabled when there is
	 * no parameter or the parameter value is not "no".
	 * 
	 * @return true, if the step is enabled
	 */
	private boolean isInteractiveEnabled() {
		StepParameter interactiveParameter = getStepParameter(INTERACTIVE_STEP_PARAMETER_ID);
		// Only the exact value "no" disables interaction. A missing parameter, a null value or any
		// other text leaves it enabled.
		if (interactiveParameter == null || interactiveParameter.getValue() == null || !interactiveParameter.getValue().equals("no")) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true, if the connector is connected to at least one connection
	 * @param connector
	 * @return boolean
	 */
	public boolean isConnected(Connector connector) {
		// getConnections never returns null. The list is built twice here.
		return getConnections(connector) != null && getConnections(connector).size() != 0;
	}

	/**
	 * Return true if given area intersects with the area allocated by this step
	 * @param _column
	 * @param _row
	 * @param _width
	 * @param _height
	 * @return
	 */
	public boolean intersects(
		int _column,
		int _row,
		int _width,
		int _height) {

		// Two areas overlap on an axis when either start lies inside the other's half-open range.
		// For example, this step at column 2 with width 2 and an area starting at column 3
		// overlap, since 3 is in [2, 4).
		return (_row >= this.row && _row < this.row + this.height || this.row >= _row && this.row < _row + _height)
			&& ((_column >= this.column && _column < this.column + this.width)
				|| (this.column >= _column && this.column < _column + _width));
	}

	/**
	 * Moves to the given position and fires a change if the position differs.
	 * 
	 * @param _col
	 * @param _row
	 */
	public void moveTo(int _col, int _row) {
		log.config("Step: " + this + " position= " + _col + ", " + _row);

		// No event is fired when the position is unchanged. setRow and setColumn never fire.
		if (column != _col || row != _row) {
			this.column = _col;
			this.row = _row;
			fireChange(ChangeType.STEP_MOVED_CHANGE_TYPE);
		}
	}

	/**
	 * Removes an added modelChangeListener.
	 * 
	 * @param modelChangeListener modelChangeListener to be removed.
	 */
	public void removeModelChangeListener(ModelChangeListener modelChangeListener) {
		modelChangeListeners.remove(modelChangeListener);
	}
	

	/**
	 * Removes an added stepState listener 
	 * 
	 * @param stepListener stepState listener to be removed
	 */
	public void removeStepListener(StepListener stepListener) {
		stepListeners.remove(stepListener);
	}

	/**
	 * Builds the real connection from plugin & step data of an
	 * unresolved connection.
	 * 
	 * @param uc
	 * @return the connection or <code>null</code> if it could not be resolved
	 */
	protected Connection resolveConnection(UnresolvedConnection uc) {
		Connector outConnector;
		Step targetStep;
		Plugin targetPlugin;
		Connector inConnector;

		// Connectors are looked up by name on this step's plugin. Failure of any lookup drops the
		// connection with a logged warning.
		outConnector = plugin.getConnector(uc.originConnector);
		if (outConnector == null) {
			log.warning("WARNING: plugin " + this.plugin + " connector " + uc.originConnector + " == null");
			return null;
		}

		if (outConnector.getType() != Connector.OUTPUT) {
			/* connector isn't a output connector
			 */
			log.warning("ERROR: step " + this + ".connector[" + uc.originConnector + "].type != OUTPUT");
			return null;
		}

		// The target must already be in the workflow's map. This is why initSteps puts every step
		// in before resolving.
		targetStep = workflow.getStep(uc.targetStep);
		if (targetStep == null) {
			log.warning("WARNING: step " + uc.targetStep + " == null");
			return null;
		}

		targetPlugin = targetStep.getPlugin();
		if (targetPlugin == null) {
			log.warning("WARNING: step " + uc.targetStep + ".plugin == null");
			return null;
		}

		// A missing target connector name falls back to "input", and then to the plugin's input
		// connector.
		String targetConnector = uc.targetConnector;
		if (targetConnector == null) {
			targetConnector = "input";
		}

		inConnector = targetPlugin.getConnector(targetConnector);

		if (inConnector == null) {
			inConnector = targetPlugin.getInputConnector();
		}

		if (inConnector == null) {
			log.warning("WARNING: step " + uc.targetStep + ".connector[input] == null");
			return null;
		}

		if (inConnector.getType() != Connector.INPUT) {
			log.warning("ERROR: step " + uc.targetStep + ".connector[input].type != INPUT");
			return null;
		}

		// No listeners are notified for connections built here, unlike with connect.
		return new Connection(this, outConnector, targetStep, inConnector);
	}

	/**
	 * Binds this step to the given workflow, assigns an id if missing
	 * and turns the unresolved connections of this step into real
	 * connections stored in this step and in their target steps.
	 * 
	 * @param _wf
	 */
	public void resolveAll(Workflow _wf) {
		log.fine("ResolveAll() is called!");
		// A step binds to one workflow only. removeStep does not unbind it, so a removed step
		// cannot be added again.
		if (workflow != null) {
			throw new SystemException("resolveAll called twice");
		}

		this.workflow = _wf;

		// The id is generated after binding, because generateStepId is asked of the workflow just
		// set.
		if (id == null) {
			id = workflow.generateStepId();
		}

		if (plugin != null) {
			// A step without a plugin keeps the 1 by 1 size.
			width = plugin.getWidth();
			height = plugin.getHeight();

			if (unresolvedConnections != null) {
				for (Iterator it = unresolvedConnections.iterator(); it.hasNext();) {
					UnresolvedConnection uc = (UnresolvedConnection) it.next();
					Connection connection = resolveConnection(uc);
					if (connection != null) {
						outgoingConnections.add(connection);
						connection.getTargetStep().incomingConnections.add(connection);
					}
				}
			}
		}

		// The list is cleared even when plugin is null, which discards pending connections.
		unresolvedConnections = null;
	}

	/**
	 * Rotates the step clockwise
	 */
	public void rotateClockwise() {
		// The value wraps past 270, so rotation 3 gives (3 + 1) % 4 = 0.
		setRotation((byte) ((rotation + 1) % 4));
	}

	/**
	 * Rotates it counter clockwise
	 */
	public void rotateCounterClockwise() {
		// Adding 3 instead of subtracting 1 avoids a negative value, so rotation 0 gives 3.
		setRotation((byte) ((rotation + 3) % 4));
	}

	/**
	 * Sets the label of the step
	 * 
	 * @param _l
	 */
	public void setLabel(LocalizedString _l) {
		label = _l;
		fireChange();
	}

	/**
	 * Sets the rotation of the step to _r
	 */
	public void setRotation(byte _r) {
		rotation = _r;
		// Fires even if the rotation is unchanged, unlike moveTo.
		fireChange(ChangeType.STEP_ROTATED_CHANGE_TYPE);
	}
	
    /**
     * Setter for row
     * 
     * @param row
     */
	public void setRow(int row)
	{
		this.row = row;
	}
	
    /**
     * Setter for column
     * 
     * @param column
     */
	public void setColumn(int column)
	{
		this.column = column;
	}

	public String toString() {
		return "[Step hashcode="
			+ this.hashCode()
			+ "id="
			+ id
			+ " plugin="
			+ pluginName
			+ " label="
			+ label
			+ " col="
			+ column
			+ " row="
			+ row
			+ " width="
			+ width
			+ " height="
			+ height
			+ "]";
	}

}
