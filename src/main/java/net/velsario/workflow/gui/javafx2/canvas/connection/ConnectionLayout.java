package net.velsario.workflow.gui.javafx2.canvas.connection;

import javafx.scene.Node;

/**
 * A layout for connections between steps.
 */
public abstract class ConnectionLayout {

	/**
	 * Gets the layout id. This id should be unique (recommended to have it as a
	 * package path perhaps).
	 *
	 * @return the layout id
	 */
	public abstract String getLayoutId();

	/**
	 * Called from workflowChanged after every connection node has gone through connectionAdded.
	 * Does nothing by default.
	 */
	public void initialize() {

	}

	/**
	 * This method MUST return the Node instance representing the connection
	 * shape.
	 *
	 * @param connectionNode
	 *            the connection node
	 * @return the node
	 */
	public abstract Node connectionAdded(ConnectionNode connectionNode);

	/**
	 * Method called for each connection to be laid out.
	 *
	 * @param connectionNode
	 *            the connection node
	 */
	public abstract void layoutConnection(ConnectionNode connectionNode);

	/**
	 * Connection removed.
	 *
	 * @param connectionNode
	 *            the connection node
	 */
	public abstract void connectionRemoved(ConnectionNode connectionNode);

}
