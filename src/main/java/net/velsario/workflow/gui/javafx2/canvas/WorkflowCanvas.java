/*
 * A JavaFX region that lays a workflow's steps out on a grid of fixed-size cells, stacking grid
 * lines, step nodes, connection nodes, helper nodes and a rubber-band rectangle, in that paint
 * order, inside one group. setWorkflow rebuilds the step layer from the model, first growing the
 * grid if a step lies outside it, and then listens to the model so a removed step's node fades
 * out. The mouse handlers share dragGesture and the window origin to select step-layer nodes by
 * scene-bound overlap, while the key handlers act on that Selection. Additions are reported to the
 * CanvasListener2 list at once and removals after a 500 ms fade.
 */
package net.velsario.workflow.gui.javafx2.canvas;

import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Logger;

import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

import net.velsario.workflow.gui.javafx2.canvas.connection.ConnectionNode;
import net.velsario.workflow.model.Workflow;
import net.velsario.workflow.model.WorkflowListener;
import net.velsario.workflow.model.step.Step;

public class WorkflowCanvas extends Region implements WorkflowListener {

	/**
	 * Compass directions handed to StepNode.move by the arrow keys: LEFT gives WEST, RIGHT gives
	 * EAST, UP gives NORTH and DOWN gives SOUTH.
	 */
	public enum Direction {
		EAST, WEST, SOUTH, NORTH
	};

	private static final Logger logger = Logger.getLogger(WorkflowCanvas.class
			.getName());

	public static final int DEFAULT_COLUMNS = 35;
	public static final int DEFAULT_ROWS = 20;

	private Workflow workflow;

	/**
	 * Cell size in pixels, used both to place step nodes (column * columnWidth) and to turn points
	 * back into cells in toRow and toColumn.
	 */
	private double rowHeight = 70, columnWidth = 70;

	private int columns = DEFAULT_COLUMNS;

	private int rows = DEFAULT_ROWS;

    public boolean showGrid = true;

    /**
     * Children added later paint on top, so in the order the constructor adds them, connections
     * draw over steps and helpers draw over both.
     */
    private Group grid, stepsLayer, connectionsLayer, helpersLayer;

	private Collection<CanvasListener2> canvasListeners;

	/**
	 * True only between a primary-button press on the canvas and the next release, so the drag
	 * handler ignores any drag that did not start with such a press.
	 */
	private boolean dragGesture = false;

	private Selection selection;

	private Rectangle selectionWindow;

	/**
	 * Press point in canvas-local coordinates, kept as the fixed corner of the rubber band while
	 * the pointer moves the opposite corner.
	 */
	private double windowOriginX;

	private double windowOriginY;

	public static String ID = "workflow-canvas";

	/**
	 * columns and rows must each be at least 1, or resizeCanvas throws; the layer groups and the
	 * listener list are created before that call because it fills grid and walks the listeners.
	 */
	public WorkflowCanvas(int columns, int rows) {

		setId(ID);
		setFocusTraversable(true);

		selection = new Selection(this);

		selectionWindow = new Rectangle(0.0, 0.0, 100.0, 100.0);
		selectionWindow.setVisible(false);
		selectionWindow.setId("selection-window");

		onMousePressedProperty().set(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// Taking focus here lets the key handler below receive keys after any click on the
				// canvas.
				requestFocus();
				if (event.isPrimaryButtonDown()) {
					dragGesture = true;
					selection.clear();

					windowOriginX = event.getX();
					windowOriginY = event.getY();

					selectionWindow.setTranslateX(event.getX());
					selectionWindow.setTranslateY(event.getY());

					// The band starts with zero size at the press point, so a click without a drag
					// selects nothing.
					selectionWindow.setWidth(0);
					selectionWindow.setHeight(0);

					selectionWindow.setVisible(true);

				}
			}

		});

		onMouseDraggedProperty().set(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				if (event.isPrimaryButtonDown()) {

					if (!dragGesture) {
						return;
					}

					// The corner nearest the origin becomes the translate and the gap becomes the
					// size, e.g. origin (200,150) and pointer (120,180) give translate (120,150),
					// width 80 and height 30.
					selectionWindow.setTranslateX(Math.min(event.getX(),
							windowOriginX));
					selectionWindow.setTranslateY(Math.min(event.getY(),
							windowOriginY));
					selectionWindow.setWidth(Math.abs(event.getX()
							- windowOriginX));
					selectionWindow.setHeight(Math.abs(event.getY()
							- windowOriginY));

					// The selection is rebuilt on every drag event, so nodes the band no longer
					// covers drop out of it.
					selection.clear();

					for (Node node : stepsLayer.getChildren()) {
						if (node instanceof CanvasNode) {
							// Both bounds are compared in scene space so each node's own translate
							// counts; children that are not CanvasNode, such as the filler
							// rectangle from clearCanvas, are never selected.
							if (node.localToScene(node.getBoundsInLocal())
									.intersects(
											selectionWindow
													.localToScene(selectionWindow
															.getBoundsInLocal()))) {
								selection.add((CanvasNode) node);
							}

						}
					}

				}
			}

		});

		onMouseReleasedProperty().set(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// Any button release ends the gesture and hides the band.
				dragGesture = false;
				selectionWindow.setVisible(false);
			}

		});

		setOnKeyPressed(new EventHandler<KeyEvent>() {

			@Override
			public void handle(KeyEvent keyEvent) {
				logger.finest("Key pressed on the canvas: " + keyEvent.getText());
				if (keyEvent.getCode() == KeyCode.DELETE) {
					for (CanvasNode selectable : selection.getSelectables()) {
						if (selectable instanceof StepNode) {
							((StepNode) selectable).remove();
						}
					}

					// A timeline with two empty key frames just waits 500 ms, the same length as
					// the fade in removeStepNode, before telling listeners the layout changed.
					Timeline timeline = new Timeline(
					        new KeyFrame(Duration.ZERO),
					        new KeyFrame(Duration.millis(500))
					);

					timeline.setOnFinished(new EventHandler<ActionEvent>() {
						@Override
						public void handle(ActionEvent actionEvent) {
							fireLayoutChanged();
						}
					});

					timeline.playFromStart();

				} else if (keyEvent.getCode() == KeyCode.LEFT) {
					// Arrow keys act only when at most one node is selected; with more, the
					// handler returns without consuming the event.
					if (selection.getSelectables().size() > 1) {
						return;
					}
					for (CanvasNode selectable : selection.getSelectables()) {
						if (selectable instanceof StepNode) {
							((StepNode) selectable).move(Direction.WEST);
						}
					}
					// Consuming the key stops it from travelling further once a single node has
					// been moved.
					keyEvent.consume();

				}else if (keyEvent.getCode() == KeyCode.RIGHT) {
					if (selection.getSelectables().size() > 1) {
						return;
					}
					for (CanvasNode selectable : selection.getSelectables()) {
						if (selectable instanceof StepNode) {
							((StepNode) selectable).move(Direction.EAST);
						}
					}
					keyEvent.consume();

				} else if (keyEvent.getCode() == KeyCode.UP) {
					if (selection.getSelectables().size() > 1) {
						return;
					}
					for (CanvasNode selectable : selection.getSelectables()) {
						if (selectable instanceof StepNode) {
							((StepNode) selectable).move(Direction.NORTH);
						}
					}
					keyEvent.consume();

				} else if (keyEvent.getCode() == KeyCode.DOWN) {
					if (selection.getSelectables().size() > 1) {
						return;
					}
					for (CanvasNode selectable : selection.getSelectables()) {
						if (selectable instanceof StepNode) {
							((StepNode) selectable).move(Direction.SOUTH);
						}
					}
					keyEvent.consume();

				} else if (keyEvent.getCode() == KeyCode.SPACE) {
					if (selection.getSelectables().size() > 1) {
						return;
					}
					for (CanvasNode selectable : selection.getSelectables()) {
						if (selectable instanceof StepNode) {
							((StepNode) selectable).showContextMenu();
						}
					}
				} else if (keyEvent.getCode() == KeyCode.TAB) {
					// TAB moves focus to the scene node whose id is new-button, if one exists, and
					// leaves the event unconsumed.
					Node newButton = getScene().lookup("#new-button");
					if (newButton != null) {
						newButton.requestFocus();
					}
				}
			}

		});

		canvasListeners = new ArrayList<CanvasListener2>();

		Group contents = new Group();
		grid = new Group();
		contents.getChildren().add(grid);
		stepsLayer = new Group();
		contents.getChildren().add(stepsLayer);
		connectionsLayer = new Group();
		contents.getChildren().add(connectionsLayer);
		helpersLayer = new Group();
		contents.getChildren().add(helpersLayer);

		// Added last so the rubber band paints above every layer.
		contents.getChildren().add(selectionWindow);

		getChildren().add(contents);

        resizeCanvas(columns, rows);
	}

	public void addCanvasListener(CanvasListener2 canvasListener) {
		canvasListeners.add(canvasListener);
	}

	/**
	 * The node is faded in from opacity 0 over 500 ms, but listeners hear of it at once rather
	 * than when the fade ends.
	 */
	public void addConnectionNode(final ConnectionNode connectionNode) {

		connectionsLayer.getChildren().add(connectionNode);

		final FadeTransition showUpTransition = new FadeTransition(new Duration(500), connectionNode);
		showUpTransition.setFromValue(0.0);
		showUpTransition.setToValue(1.0);

		showUpTransition.playFromStart();

		fireNodeAdded(connectionNode);

	}

	public void addHelperNode(Node helperNode) {
		helpersLayer.getChildren().add(helperNode);
	}

	/**
	 * Places the node at the top-left corner of its step's cell, e.g. column 3 with 70 px cells
	 * gives x = 210; opacity starts at 0 so the node does not show before the fade. The step
	 * itself is not added to the workflow here.
	 */
	public void addStepNode(StepNode stepNode) {

		stepsLayer.getChildren().add(stepNode);

		stepNode.setCanvas(this);

		stepNode.setTranslateX(stepNode.getStep().getColumn()
				* getColumnWidth());
		stepNode.setTranslateY(stepNode.getStep().getRow() * getRowHeight());
		stepNode.setOpacity(0.0);

		final FadeTransition showUpTransition = new FadeTransition(new Duration(500), stepNode);
		showUpTransition.setFromValue(0.0);
		showUpTransition.setToValue(1.0);

		showUpTransition.playFromStart();

		fireNodeAdded(stepNode);

	}

	/**
	 * Each layer gets a transparent rectangle spanning the whole grid so its bounds cover the full
	 * canvas even with no nodes; that rectangle stays a child, so getStepNodes and
	 * getConnectionNodes also return it. The grid group is left alone.
	 */
	private void clearCanvas() {

		stepsLayer.getChildren().clear();

		Rectangle fixArea = new Rectangle(columns * columnWidth, rows * rowHeight);
		fixArea.setFill(Color.TRANSPARENT);
		fixArea.setDisable(true);
		stepsLayer.getChildren().add(fixArea);

		connectionsLayer.getChildren().clear();

        Rectangle fixArea2 = new Rectangle(columns * columnWidth, rows * rowHeight);
        fixArea2.setFill(Color.TRANSPARENT);
        fixArea2.setDisable(true);
        connectionsLayer.getChildren().add(fixArea2);

		helpersLayer.getChildren().clear();
		selection.clear();
	}

	public int getColumns() {
		return columns;
	}

	@SuppressWarnings("rawtypes")
	public double getColumnWidth() {
		return columnWidth;
	}

	@SuppressWarnings("rawtypes")
	public Collection getConnectionNodes() {
		return connectionsLayer.getChildren();
	}

	public Selection getSelection() {
		return selection;
	}

	@SuppressWarnings("rawtypes")
	public Collection getHelperNodes() {
		return helpersLayer.getChildren();
	}

	@SuppressWarnings("rawtypes")
	public Collection getStepNodes() {
		return stepsLayer.getChildren();
	}

	public int getRows() {
		return rows;
	}

	public double getRowHeight() {
		return rowHeight;
	}

	public Workflow getWorkflow() {
		return workflow;
	}

	/**
	 * Called by the DELETE handler once its 500 ms delay ends.
	 */
	protected void fireLayoutChanged() {
		for (CanvasListener2 canvasListener : canvasListeners) {
			canvasListener.layoutChanged();
		}
	}

	private void fireNodeAdded(Node node) {
		for (CanvasListener2 canvasListener : canvasListeners) {
			canvasListener.nodeAdded(node);
		}
	}

	private void fireNodeRemoved(Node node) {
		for (CanvasListener2 canvasListener : canvasListeners) {
			canvasListener.nodeRemoved(node);
		}
	}

	private void fireWorkflowChanged(Workflow newWorkflow) {
		for (CanvasListener2 canvasListener : canvasListeners) {
			canvasListener.workflowChanged(newWorkflow);
		}

	}

	public void removeCanvasListener(CanvasListener2 canvasListener) {
		canvasListeners.remove(canvasListener);
	}

	/**
	 * The node fades from its current opacity to 0 and stays in the layer during the 500 ms fade;
	 * it is removed and listeners are told only in the finish handler.
	 */
	public void removeConnectionNode(final ConnectionNode connectionNode) {

		FadeTransition fadeTransition = new FadeTransition(Duration.millis(500),
				connectionNode);
		fadeTransition.setToValue(0.0);

		fadeTransition.onFinishedProperty().set(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent actionEvent) {
				connectionsLayer.getChildren().remove(connectionNode);
				fireNodeRemoved(connectionNode);
			}

		});

		fadeTransition.playFromStart();

	}

	/**
	 * Like removeConnectionNode, but the finish handler also drops the node from the selection
	 * before removing it from the layer.
	 */
	protected void removeStepNode(final StepNode stepNode) {

		FadeTransition fadeTransition = new FadeTransition(Duration.millis(500),
				stepNode);
		fadeTransition.setToValue(0.0);

		fadeTransition.onFinishedProperty().set(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent actionEvent) {
				selection.remove(stepNode);
				stepsLayer.getChildren().remove(stepNode);
				fireNodeRemoved(stepNode);
			}

		});

		fadeTransition.playFromStart();

	}

    /**
     * Vertical lines sit at c * columnWidth for c from 0 to columns - 1, so no line closes the far
     * edge, e.g. 35 columns of 70 px give lines from 0 to 2380 in a 2450 px wide area. Existing
     * nodes and the filler rectangles are not resized here.
     */
    public void resizeCanvas(int columns, int rows) {
        if (columns < 1 || rows < 1) {
            throw new IllegalArgumentException(
                    "Canvas size should be bigger than 1x1 cells!");
        }

        this.columns = columns;
        this.rows = rows;

        grid.getChildren().clear();

        for (int c = 0; c < columns; c++) {
            Line vLine = new Line(c * columnWidth, 0, c * columnWidth, this.rowHeight * rows);
            vLine.getStyleClass().add("grid-line");
            grid.getChildren().add(vLine);
        }

        for (int r = 0; r < rows; r++) {
            Line hLine = new Line(0, r * rowHeight, columnWidth * columns, r * rowHeight);
            hLine.getStyleClass().add("grid-line");
            grid.getChildren().add(hLine);
        }

        setMaxHeight(rows * rowHeight);
        setMaxWidth(columns * columnWidth);

        for (CanvasListener2 canvasListener : canvasListeners) {
            canvasListener.canvasResized();
        }
    }

	/**
	 * A null workflow is accepted: the canvas is cleared and listeners receive
	 * workflowChanged(null).
	 */
	public void setWorkflow(Workflow workflow) {

		if (this.workflow != null) {
			this.workflow.removeWorkflowListener(this);
		}
		this.workflow = workflow;

		double workflowCellSpaceX = 1, workflowCellSpaceY = 1;
		int maxColumn = -1, maxRow = -1;

		if (workflow != null) {
			for (Object s : workflow.getSteps()) {

				Step step = (Step) s;

				if (step.getColumn() > maxColumn) {
					maxColumn = step.getColumn();
				}

				if (step.getRow() > maxRow) {
					maxRow = step.getRow();
				}

			}
		}

		// The highest indices plus one give the cells needed, e.g. a step at column 40 on a
		// 35-column canvas needs 41 columns, so the canvas grows to 41 columns while rows stays at
		// the larger of the two values; the canvas never shrinks here.
		workflowCellSpaceX = maxColumn + 1;
		workflowCellSpaceY = maxRow + 1;

		if (workflowCellSpaceX > getColumns()
				|| workflowCellSpaceY > getRows()) {
			double newColumns = Math.max(workflowCellSpaceX, getColumns());
			double newRows = Math.max(workflowCellSpaceY, getRows());

			resizeCanvas((int) newColumns, (int) newRows);
		}

		// Runs after any resize so the filler rectangles match the new grid size.
		clearCanvas();

		if (workflow != null) {

			for (Object step : workflow.getSteps()) {

				StepNode stepNode = new StepNode((Step) step, columnWidth,
						rowHeight);
				addStepNode(stepNode);

			}

			workflow.addWorkflowListener(this);
		}

		fireWorkflowChanged(workflow);

	}

	/**
	 * Does nothing, so a step added to the model elsewhere gets no node from this canvas;
	 * stepDropped builds its own node.
	 */
	@Override
	public void stepAdded(Step step) {
	}

	/**
	 * Matches by equals and fades out every node whose step matches; the node stays in the layer
	 * until its fade ends.
	 */
	@Override
	public void stepRemoved(Step step) {
		for (Node node : stepsLayer.getChildren()) {
			if (node instanceof StepNode) {
				StepNode stepNode = (StepNode) node;
				if (stepNode.getStep().equals(step)) {
					removeStepNode(stepNode);
				}
			}
		}
	}

	/***************************************************************************
	 * DRAG AWARENESS
	 **************************************************************************/

	public void stepDropped(Step step, double sceneX, double sceneY) {
		logger.config("Step: {step} dropped over the canvas!");

		// Scene coordinates become canvas-local ones, so the checks below are in the same space as
		// the grid.
		double canvasX = sceneToLocal(sceneX, sceneY).getX();
		double canvasY = sceneToLocal(sceneX, sceneY).getY();

		// We drop the step on the root and then enclose it inside the canvas
		// at the drop point
		if (canvasX <= -columnWidth / 2 | canvasY <= -rowHeight / 2
				| canvasX > getWidth() - columnWidth
				| canvasY > getHeight() - rowHeight) {
			logger.config("Invalid drop position: {canvasX}, {canvasY}");
			return;
		}

		int targetRow = toRow(canvasX, canvasY);
		int targetColumn = toColumn(canvasX, canvasY);

		logger.config("Valid drop position: {canvasX}, {canvasY}. Target Row: {targetRow}, target column: {targetColumn}");

		// Requires a workflow to be set; an occupied cell leaves both the step and the canvas
		// unchanged.
		if (workflow.getStepAt(targetColumn, targetRow) == null) {

			step.setRow(targetRow);
			step.setColumn(targetColumn);

			logger.config("Step dropper is dropping step on: {targetRow}:{targetColumn}");

			StepNode stepNode = new StepNode(step,
					columnWidth,
					rowHeight
			);

			// The node is added before the model learns of the step; the canvas's stepAdded
			// callback does nothing, so no second node is made.
			addStepNode(stepNode);
			workflow.addStep(step);

		} else {
			logger.fine("Drop target position is already occupied!");
		}

	}

    @Deprecated
    public Object renderToImage(Object image, float scaleFactor) {
        // Delegates to the private overload, which returns a snapshot of the whole canvas.
        return renderToImage(image, scaleFactor, true);
    }

	/**
	 * Renders this node into the given image.
	 * 
	 * @param image
	 *            the WritableImage to render into, or null for a new one
	 * @param scaleFactor
	 *            not used
	 */
	@Deprecated
	private Object renderToImage(Object image, final float scaleFactor,
			final boolean fullRender) {

        // Null parameters give default snapshot settings, and a null image makes JavaFX allocate
        // one sized to the canvas.
        return snapshot(null, (WritableImage) image);

	}

	/***************************************************************************
	 * PROJECTIONS
	 **************************************************************************/

	public int toRow(double x, double y) {
		// Rounds to the nearest row, so a point counts for the cell whose top-left corner is
		// closest, e.g. y = 100 with 70 px rows gives 1.43, so row 1; x is ignored.
		return (int) Math.round(y / rowHeight);
	}

	public int toColumn(double x, double y) {
		// Same rounding on x, e.g. x = 110 gives 1.57, so column 2; y is ignored.
		return (int) Math.round(x / columnWidth);
	}

}
