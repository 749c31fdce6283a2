package net.velsario.workflow.gui.javafx2.canvas.connection;

import java.util.Iterator;
import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.Line;
import javafx.stage.Window;

import net.velsario.workflow.gui.javafx2.Utils;
import net.velsario.workflow.gui.javafx2.canvas.CanvasListener2;
import net.velsario.workflow.gui.javafx2.canvas.StepNode;
import net.velsario.workflow.gui.javafx2.canvas.WorkflowCanvas;
import net.velsario.workflow.model.Connection;
import net.velsario.workflow.model.Connector;
import net.velsario.workflow.model.Workflow;
import net.velsario.workflow.model.step.Step;
import net.velsario.workflow.model.step.StepListener;

/**
 * This class is used to build/update/delete connections on the canvas.
 */
public class ConnectionEditor implements CanvasListener2, StepListener {

	/** The logger. */
	private static final Logger logger = Logger.getLogger(ConnectionEditor.class
			.getName());

	/** The is processing property. */
	private BooleanProperty isProcessingProperty;

	/** The origin connector node. */
	private ConnectorNode originConnectorNode;

	/** The target connector node. */
	private ConnectorNode targetConnectorNode;

	/** The connection line. */
	private Line connectionLine;

	/** The connection layout. */
	private ConnectionLayout connectionLayout;

	/** The initialized. */
	private boolean initialized = false;

	/** The canvas. */
	private WorkflowCanvas canvas;

	/**
	 * Instantiates a new connection editor.
	 *
	 * @param canvas
	 *            the canvas
	 * @param connectionLayout
	 *            the connection layout
	 */
	public ConnectionEditor(final WorkflowCanvas canvas,
			ConnectionLayout connectionLayout) {
		// The drag filter goes on the scene rather than on the canvas, so MOUSE_DRAGGED events are
		// seen wherever the pointer is while a connection is being drawn.
		this.canvas = canvas;
		this.connectionLayout = connectionLayout;
		isProcessingProperty = new SimpleBooleanProperty();

		final EventHandler<MouseEvent> dragHandler = new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent me) {
				// If the user is in the middle of a connection creation
				// process,
				// we must find out if the mouse is soon the active(hot) node of
				// some step node.
				if (isProcessingProperty.getValue()) {

					// The handler is a filter on the Scene, so me.getX()/getY() are scene
					// coordinates and can be tested against the scene-space bounds below.
					for (Object sn : canvas.getStepNodes()) {
						// The step node list is untyped, so entries that are not StepNodes are
						// skipped.
						if (sn instanceof StepNode) {
							StepNode stepNode = (StepNode) sn;
							// Getting step-node's bounds
							Bounds stepBoundsInScene = stepNode
									.localToScene(stepNode.getLayoutBounds());

							// Checking to se if the mouse is in the layoutBounds
							if (stepBoundsInScene.contains(me.getX(), me.getY())) {
								// the mouse IS in bounds
								for (ConnectorNode connectorNode : stepNode
										.getConnectorNodes()) {
									// Now checking if the mouse is inside the
									// connector's bounds.
									Bounds connectorBoundsInScene = connectorNode
											.getActiveNode().localToScene(
													connectorNode.getActiveNode()
															.getLayoutBounds());
									// Enter is raised only while ConnectorNode has no target
									// recorded, so one connector at a time is entered; exit is
									// sent to every connector not under the pointer on each drag
									// event.
									if (connectorBoundsInScene.contains(me.getX(),
											me.getY())) {
										// the mouse IS in connector's bounds
										// signalize that the mouse has entered
										// in
										// the active node of the conector.
										if (ConnectorNode.getTargetConnectorNode() == null) {
											connectorNode.onConnectionDragEntered();
										}
									} else {
										// the mouse IS NOT in connector's bounds
										// signalize that the mouse has exited
										// the active node of the conector.
										connectorNode.onConnectionDragExited();
									}
								}
							} else {
								// Every connector of a step the pointer is outside of gets an exit
								// on each drag event, whether or not it was ever entered.
								for (ConnectorNode connectorNode : stepNode
										.getConnectorNodes()) {
									// the mouse IS NOT in layoutBounds
									// we signalize that the mouse has exited the
									// active node of the connector (if any)
									connectorNode.onConnectionDragExited();
								}
							}
						}
					}
				}
			}
		};

		// Create a temporary line which will show the new connection
		connectionLine = new Line();
		// The helper line is disabled so it does not react to mouse input during the drag.
		connectionLine.setDisable(true);
		// The line is visible exactly while a connection is being created; because visibility is
		// bound, it cannot be set directly.
		connectionLine.visibleProperty().bind(isProcessingProperty);
		connectionLine.getStyleClass().add("connection");

		// This runs only when the scene changes, so the filter is added to each scene the canvas
		// is placed in after construction, and removed from the scene it leaves.
		canvas.sceneProperty().addListener(new ChangeListener<Scene>() {

			@Override
			public void changed(ObservableValue o, Scene oldVal, final Scene newScene) {

				// The scene the canvas leaves gives up the filter; outside a scene there is none.
				if (oldVal != null) {
					oldVal.removeEventFilter(MouseEvent.MOUSE_DRAGGED, dragHandler);
				}
				if (newScene == null) {
					return;
				}

				// Add filter to the scene
				newScene.addEventFilter(
						MouseEvent.MOUSE_DRAGGED,
						dragHandler);

				// If not Unix, cancel the connection creation process
				// when the window loses focus
				if (!Utils.isUnix()) {
					// On non-Unix platforms, losing window focus ends the gesture.
					newScene.windowProperty().addListener(
							new ChangeListener<Window>() {

								@Override
								public void changed(ObservableValue value,
										Window oldWindow, Window newWindow) {

									// The window is null while the scene is not shown in a window.
									if (newWindow == null) {
										return;
									}

									// Listening for focus events in order to
									// reset state
									// when the application loses focus
									newWindow.focusedProperty()
											.addListener(
													new ChangeListener<Boolean>() {

														@Override
														public void changed(
																ObservableValue value,
																Boolean oldFocus,
																Boolean newFocus) {
															if (!newFocus
																	&& isProcessingProperty
																			.getValue()) {
																// A null target fails isValidConnection, so nothing
																// is connected, but the line is hidden and the
																// origin is reset.
																onNewConnectionDropped(
																		null,
																		null);
															}
														}
													});
								}
							});
				}
			}

		});

	}

	/**
	 * Builds the connection nodes.
	 */
	public void buildConnectionNodes() {

		logger.config("BUILDIND CONNECTIONS for Canvas:" + canvas
				+ " and workflow: " + canvas.getWorkflow());
		int counter = 0;
		// For each step
		for (Object s : canvas.getWorkflow().getSteps()) {
			Step step = (Step) s;
			// Repeating now each connection made by this step
			StepNode stepNode = (StepNode) canvas.lookup("." + step.hashCode());
			Iterator<Connection> connectionsIterator = step.getOutgoingConnections()
					.iterator();
			while (connectionsIterator.hasNext()) {
				Connection connection = connectionsIterator.next();
				Connector originConnector = connection.getOriginConnector();
				ConnectorNode originConnectorNode = (ConnectorNode) stepNode
						.lookup("." + originConnector.hashCode());
				Step targetStep = connection.getTargetStep();
				StepNode targetStepNode = (StepNode) canvas.lookup("."
						+ targetStep.hashCode());
				Connector targetConnector = connection.getTargetConnector();
				ConnectorNode targetConnectorNode = (ConnectorNode) targetStepNode
						.lookup("." + targetConnector.hashCode());

				logger.finest("Canvas:" + canvas + "; workflow: "
						+ canvas.getWorkflow());
				logger.finest("Origin connector node:" + originConnectorNode
						+ "; target connector node: " + targetConnectorNode);

				ConnectionNode connectionNode = new ConnectionNode(
						connectionLayout, connection, originConnectorNode,
						targetConnectorNode);
				connectionLayout.connectionAdded(connectionNode);
				canvas.addConnectionNode(connectionNode);
				counter++;
			}
		}
		// From here on, nodeAdded re-lays out connections when a step node is added.
		initialized = true;
		logger.finest(counter + " connections built!");
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * net.velsario.workflow.gui.javafx2.canvas.CanvasListener#canvasResized()
	 */
	@Override
	public void canvasResized() {

	}

	/**
	 * Checks if is valid connection.
	 *
	 * @param originConnectorNode
	 *            the origin connector node
	 * @param targetConnectorNode
	 *            the target connector node
	 * @return true, if is valid connection
	 */
	private boolean isValidConnection(ConnectorNode originConnectorNode,
			ConnectorNode targetConnectorNode) {
		return (
		// The target node MUST not be null
		targetConnectorNode != null
				// The origin connector CANNOT be null
				&& originConnectorNode != null &&
				// The origin and target connectors must not be of the same type
				targetConnectorNode.getConnector().getType() != originConnectorNode
						.getConnector().getType() &&
				// The origin and target step nodes must not be the same
				targetConnectorNode.getStepNode() != originConnectorNode
						.getStepNode());
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * net.velsario.workflow.gui.javafx2.canvas.CanvasListener#layoutChanged()
	 */
	@Override
	public void layoutChanged() {
		rebuild();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * net.velsario.workflow.gui.javafx2.canvas.CanvasListener#nodeAdded(javafx
	 * .scene.Node)
	 */
	@Override
	public void nodeAdded(Node node) {
		logger.fine(node + "Node added to the canvas");
		if (node instanceof StepNode) {
			// register listener
			StepNode stepNode = (StepNode) node;
			// The listener is registered for every added step node, even before the first build.
			stepNode.getStep().addStepListener(this);
		}
		if (initialized && node instanceof StepNode) {
			rebuild();
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * net.velsario.workflow.gui.javafx2.canvas.CanvasListener#nodeRemoved(javafx
	 * .scene.Node)
	 */
	@Override
	public void nodeRemoved(Node node) {

	}

	/**
	 * On new connection started.
	 *
	 * @param originConnectorNode
	 *            the origin connector node
	 * @param me
	 *            the mouse event
	 */
	protected void onNewConnectionStarted(ConnectorNode originConnectorNode,
			MouseEvent me) {
		logger.fine("Connection creation process started!");
		// The target from any earlier gesture is dropped.
		this.originConnectorNode = originConnectorNode;
		this.targetConnectorNode = null;
		// We show the temporary connection line
		isProcessingProperty.setValue(true);

		// We replace the connection line starting point to the connector's
		// origin
		Bounds originBounds = originConnectorNode.boundsInCanvasProperty()
				.getValue();
		// This is the centre of the connector. Example: minX 10 and width 20 give maxX 30, and 30
		// - 10 = 20.
		double originX = originBounds.getMaxX() - originBounds.getWidth() / 2.0;
		double originY = originBounds.getMaxY() - originBounds.getHeight() / 2.0;

		connectionLine.setStartX(originX);
		connectionLine.setStartY(originY);
		// The end is set to the start, so the line has zero length until the first drag.
		connectionLine.setEndX(originX);
		connectionLine.setEndY(originY);
	}

	/**
	 * On new connection dragged.
	 *
	 * @param targetConnectorNode
	 *            the target connector node
	 * @param me
	 *            the mouse event
	 */
	protected void onNewConnectionDragged(ConnectorNode targetConnectorNode,
			MouseEvent me) {
		logger.fine("Drag Target: " + targetConnectorNode);

		/*
		 * Checking if the user is pointing to a valid connection target,
		 * exhibiting different behaviours if the target connection is valid or
		 * not
		 */
		if (isValidConnection(originConnectorNode, targetConnectorNode)) {
			// CASE: TARGET IS VALID, USE IT

			// BEGIN: SHOW A POINTER, AND MOVE IT AROUND, WHILE OVER AN
			// CONNECTOR
			// We replace the connection line ending point to the connector's
			// target
			Bounds targetBounds = targetConnectorNode.boundsInCanvasProperty()
					.getValue();
			// For a valid target the line snaps to the target connector's centre instead of
			// following the mouse.
			double targetX = targetBounds.getMaxX() - targetBounds.getWidth()
					/ 2.0;
			double targetY = targetBounds.getMaxY() - targetBounds.getHeight()
					/ 2.0;
			connectionLine.setEndX(targetX);
			connectionLine.setEndY(targetY);
			// END: SHOW A POINTER, AND MOVE IT AROUND, WHILE OVER AN CONNECTOR

			if (connectionLine.getStyleClass().contains("invalid-connection")) {
				connectionLine.getStyleClass().remove("invalid-connection");
			}
			if (!connectionLine.getStyleClass().contains("valid-connection")) {
				connectionLine.getStyleClass().add("valid-connection");
			}
		} else {
			// CASE: TARGET IS NOT VALID, DO NOT USE THE TARGET
			Point2D endPoint = canvas.sceneToLocal(me.getSceneX(),
					me.getSceneY());
			connectionLine.setEndX(endPoint.getX());
			connectionLine.setEndY(endPoint.getY());

			if (connectionLine.getStyleClass().contains("valid-connection")) {
				connectionLine.getStyleClass().remove("valid-connection");
			}
			if (!connectionLine.getStyleClass().contains("invalid-connection")) {
				connectionLine.getStyleClass().add("invalid-connection");
			}
		}
	}

	/**
	 * On new connection dropped.
	 *
	 * @param targetConnectorNode
	 *            the target connector node
	 * @param me
	 *            the mouse event
	 */
	protected void onNewConnectionDropped(ConnectorNode targetConnectorNode,
			MouseEvent me) {
		// When the mouse is released, we know that the user stopped the new
		// creation connection process/gesture.
		// Hide the connection indicator line
		isProcessingProperty.setValue(false);

		this.targetConnectorNode = targetConnectorNode;

		logger.fine("Connection creation process stopped!");

		// Checking to see if the user is pointing to a valid connection target,
		// exhibiting different behaviours if the target connection is valid or
		// not
		if (isValidConnection(originConnectorNode, targetConnectorNode)) {
			// CASE: TARGET IS VALID, USE IT
			Connector originConnector = originConnectorNode.getConnector();
			Connector targetConnector = targetConnectorNode.getConnector();
			Step originStep = originConnectorNode.getStepNode().getStep();
			Step targetStep = targetConnectorNode.getStepNode().getStep();

			logger.fine("Trying to create a connection between startStep:{startStep} and endStep:{endStep}");
			Connection connection = null;
			// When the target connector is an output, connect is called on the target step with the
			// roles swapped; otherwise it is called on the origin step.
			if (targetConnector.getType() == Connector.OUTPUT) {
				connection = targetStep.connect(
						targetConnector,
						originStep,
						originConnector);
				logger.fine("1Connection created: {currentConnectionNode.connection}");
			} else {
				connection = originStep.connect(
						originConnector,
						targetStep,
						targetConnector);
				logger.fine("2Connection created: {currentConnectionNode.connection}");
			}
		} else {
			logger.fine("Invalid connection. Aborting connection creation process...");

		}

		// Cleared only after connect returns, so stepConnected can still read both nodes while
		// connect runs.
		originConnectorNode = null;
		this.targetConnectorNode = null;
	}

	/**
	 * Rebuild.
	 */
	public void rebuild() {
		// This only re-lays out existing connection nodes; none are created or removed here.
		logger.config("Rebuilding layout");

		// Repositioning all connections
		Iterator<Node> connectionsIterator = canvas.getConnectionNodes()
				.iterator();
		while (connectionsIterator.hasNext()) {
			Node cn = connectionsIterator.next();
			if (cn instanceof ConnectionNode) {
				connectionLayout.layoutConnection((ConnectionNode) cn);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * net.velsario.workflow.model.step.StepListener#stepConnected(net.velsario
	 * .workflow.model.Connection)
	 */
	@Override
	public void stepConnected(Connection connection) {
		logger.fine("Step connected called!");
		// The node is built from the editor's current origin and target fields, not from the
		// connection's connectors, so this depends on a drop being in progress. A drop on an
		// output connector made the target step the connection's origin, so the nodes swap too.
		boolean swapped = targetConnectorNode.getConnector().getType() == Connector.OUTPUT;
		ConnectionNode connectionNode = new ConnectionNode(connectionLayout, connection,
				swapped ? targetConnectorNode : originConnectorNode, swapped ? originConnectorNode : targetConnectorNode);
		canvas.addConnectionNode(connectionNode);
		connectionLayout.connectionAdded(connectionNode);
		connectionLayout.layoutConnection(connectionNode);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * net.velsario.workflow.model.step.StepListener#stepDisconnected(net.velsario
	 * .workflow.model.Connection)
	 */
	@Override
	public void stepDisconnected(Connection connection) {
		// Remove the connection node
		Iterator<Node> connectionNodesIterator = canvas.getConnectionNodes()
				.iterator();
		// Only the first node whose connection equals the given one is removed.
		while (connectionNodesIterator.hasNext()) {
			Node cn = connectionNodesIterator.next();
			if (cn instanceof ConnectionNode) {
				ConnectionNode connectionNode = (ConnectionNode) cn;
				if (connectionNode.getConnection().equals(connection)) {
					canvas.removeConnectionNode(connectionNode);
					connectionLayout.connectionRemoved(connectionNode);
					return;
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * net.velsario.workflow.gui.javafx2.canvas.CanvasListener2#workflowChanged
	 * (net.velsario.workflow.model.Workflow)
	 */
	@Override
	public void workflowChanged(Workflow newWorkflow) {
		// Connection nodes are built before the drag line is added and before the layout is
		// initialized.
		buildConnectionNodes();
		canvas.addHelperNode(connectionLine);
		connectionLayout.initialize();
	}

}
