package net.velsario.workflow.gui.javafx2.canvas.connection;

import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import net.velsario.workflow.gui.javafx2.FixedContextMenu;
import net.velsario.workflow.gui.javafx2.FixedMenuItem;
import net.velsario.workflow.model.Connection;

/**
 * This class hold the layout properties so that a connection can be styled.
 */
public class ConnectionNode extends Parent {

	/** The logger. */
	private static final Logger logger = Logger.getLogger(ConnectionNode.class
			.getName());

	/** The shape. */
	private Node shape;

	/** The connection layout. */
	private ConnectionLayout connectionLayout;

	/** The connection. */
	private Connection connection;

	/** true, if the connection of the betwqeen two static steps (i.e. not moving) */
	private BooleanProperty isStaticProperty;

	/** true, if the connection is highlighted because one of the related steps is selected, false otherwise */
	private BooleanProperty highlightedProperty;

	/** the x/y coordinates of the origin and target sides of the connection */
	private double originX, originY, targetX, targetY;

	/** true if the origin or the target side of the connection is moving */
	private boolean isOriginStepMoving, isTargetStepMoving;

	/** states if the origin or target step is selected */
	private boolean isOriginStepSelected, isTargetStepSelected;

	private boolean isOriginInitiated, isTargetInitiated;

	/**
	 * Instantiates a new connection node.
	 *
	 * @param connectionLayout
	 *            the connection layout
	 * @param connection
	 *            the connection
	 * @param originConnectorNode
	 *            the origin connector node
	 * @param targetConnectorNode
	 *            the target connector node
	 */
	public ConnectionNode(final ConnectionLayout connectionLayout,
			Connection connection, ConnectorNode originConnectorNode,
			ConnectorNode targetConnectorNode) {

		this.getStyleClass().add("connection");
		this.connectionLayout = connectionLayout;
		this.connection = connection;

		isStaticProperty = new SimpleBooleanProperty(true);

		// The bounds may still be null if the connector has not been laid out; the end then stays
		// at 0,0 until the bounds listener fires.
		Bounds originBounds = originConnectorNode.boundsInCanvasProperty().getValue();
		Bounds targetBounds = targetConnectorNode.boundsInCanvasProperty().getValue();
		if (originBounds != null) {
			// The end point is the connector's centre, for example maxX 30 minus half of width 20
			// gives 20.
			originX = originBounds.getMaxX() - originBounds.getWidth() / 2.0;
			originY = originBounds.getMaxY() - originBounds.getHeight() / 2.0;
		}
		if (targetBounds != null) {
			targetX = targetBounds.getMaxX() - targetBounds.getWidth() / 2.0;
			targetY = targetBounds.getMaxY() - targetBounds.getHeight() / 2.0;
		}

		//listen to changes of stepNode so that isStaticProperty is updated
		originConnectorNode.getStepNode().isMovingProperty().addListener(
				new ChangeListener<Boolean>() {

					@Override
					public void changed(ObservableValue value, Boolean oldValue, Boolean newValue) {
						// The connection is static only when neither end step is moving.
						isOriginStepMoving = newValue;
						isStaticProperty.setValue(isStatic());
					}
		});

		originConnectorNode.boundsInCanvasProperty().addListener(new ChangeListener<Bounds>() {

			@Override
			public void changed(ObservableValue value, Bounds oldValue, Bounds b) {
				originX = b.getMaxX() - b.getWidth() / 2.0;
				originY = b.getMaxY() - b.getHeight() / 2.0;

				//avoid reseting when connectionNode is created and while the connector is not laid out
				if (getScene() != null
						&& oldValue != null && b.getWidth() != 0) {
					connectionLayout.layoutConnection(ConnectionNode.this);
				}
			}
		});

		//propagate the highlight from stepNode to connection itself so that a separate css
		//style can be adapted
		highlightedProperty = new SimpleBooleanProperty();
		// Raising the node to the front keeps a highlighted connection above the others.
		highlightedProperty.addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue value, Boolean oldValue, Boolean newValue) {
				if (newValue && !getStyleClass().contains("highlighted")) {
					getStyleClass().add("highlighted");
					//bring to front
					toFront();
				}
				else if (getStyleClass().contains("highlighted")) {
					getStyleClass().remove("highlighted");
				}
			}
		});
		originConnectorNode.getStepNode().selectedProperty().addListener(
				new ChangeListener<Boolean>() {

					@Override
					public void changed(ObservableValue value, Boolean oldValue, Boolean newValue) {
						// Selecting either end step highlights the connection.
						isOriginStepSelected = newValue;
						updateHighlightProperty();
					}
		});

		targetConnectorNode.getStepNode().isMovingProperty().addListener(
				new ChangeListener<Boolean>() {

					@Override
					public void changed(ObservableValue value, Boolean oldValue, Boolean newValue) {
						isTargetStepMoving = newValue;
						isStaticProperty.setValue(isStatic());
					}
		});

		targetConnectorNode.getStepNode().selectedProperty().addListener(
				new ChangeListener<Boolean>() {

					@Override
					public void changed(ObservableValue value, Boolean oldValue, Boolean newValue) {
						isTargetStepSelected = newValue;
						updateHighlightProperty();
					}
		});

		targetConnectorNode.boundsInCanvasProperty().addListener(new ChangeListener<Bounds>() {

			@Override
			public void changed(ObservableValue value, Bounds oldValue, Bounds b) {
				targetX = b.getMaxX() - b.getWidth() / 2.0;
				targetY = b.getMaxY() - b.getHeight() / 2.0;

				//avoid reseting when connectionNode is created and while the connector is not laid out
				if (getScene() != null
						&& oldValue != null && b.getWidth() != 0) {
					connectionLayout.layoutConnection(ConnectionNode.this);
				}
			}
		});

		// Context menu
		final FixedMenuItem deleteMenuItem = new FixedMenuItem("Delete connection");
		deleteMenuItem.setFixedOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(final ActionEvent ae) {
				// Only the model is asked to disconnect; the node leaves the canvas through a
				// StepListener's stepDisconnected.
				connection.getOriginStep().disconnect(connection);
			}
		});
		final FixedContextMenu contextMenu = new FixedContextMenu(deleteMenuItem);

		onMouseClickedProperty().set(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent me) {
				if (me.getButton() == MouseButton.SECONDARY) {
					// The menu is placed at the click's screen coordinates.
					contextMenu.show(
							ConnectionNode.this,
							me.getScreenX(),
							me.getScreenY());
				}
			}
		});


		//bring the connectionNode to front when hovered
		hoverProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue value, Boolean oldHover, Boolean newHover) {
				if (newHover) {
					// Hovering a connection raises it above overlapping ones.
					toFront();
				}
			}
		});
	}

	/**
	 * Adds a shape to the connection node. This allows to have the snippet of
	 * code exchanged easely. If you have building two or more layouts, you can
	 * then easily switch between them.
	 *
	 * @param layoutId
	 *            the layout id
	 * @param shape
	 *            the shape
	 */
	public void addShape(String layoutId, Node shape) {
		// The shape is stored under layoutId in the node properties and added as a child, so
		// several layouts can each keep their own shape.
		this.getProperties().put(layoutId, shape);
		this.getChildren().add(shape);
	}

	/**
	 * Gets the connection.
	 *
	 * @return the connection
	 */
	public Connection getConnection() {
		return connection;
	}

	/**
	 * @return the originX
	 */
	public double getOriginX() {
		return originX;
	}

	/**
	 * @return the originY
	 */
	public double getOriginY() {
		return originY;
	}

	/**
	 * Gets the shape.
	 *
	 * @return the shape
	 */
	public Node getShape() {
		return shape;
	}

	/**
	 * @return the targetX
	 */
	public double getTargetX() {
		return targetX;
	}

	/**
	 * @return the targetY
	 */
	public double getTargetY() {
		return targetY;
	}

	public BooleanProperty isStaticProperty() {
		return isStaticProperty;
	}

	/**
	 *
	 * @return true if the connection is between two static steps (i.e. not moving)
	 */
	private boolean isStatic() {
		return !isOriginStepMoving && !isTargetStepMoving;
	}

	public boolean isDragged() {
		// True only when both end steps move together, unlike isStatic, which needs neither to
		// move.
		return isOriginStepMoving && isTargetStepMoving;
	}

	public BooleanProperty highlightedProperty() {
		return highlightedProperty;
	}

	/**
	 * Gets the shape.
	 *
	 * @param layoutId
	 *            the layout id
	 * @return the shape
	 */
	public Node getShape(String layoutId) {
		return (Node) this.getProperties().get(layoutId);
	}

	/**
	 * Removes the shape.
	 *
	 * @param layoutId
	 *            the layout id
	 */
	public void removeShape(String layoutId) {
		// The child is removed first because the shape is found through the properties entry that
		// is dropped next.
		getChildren().remove(getShape(layoutId));
		getProperties().remove(layoutId);
	}

	/**
	 * The connection is highlighted if the origin or target stepNode is
	 * selected.
	 */
	private void updateHighlightProperty() {
		highlightedProperty.set(isOriginStepSelected || isTargetStepSelected);
	}

}
