/*
 * Draws one workflow step on the canvas as a fixed-size tile. The tile holds the step's label, its
 * plugin icon, an interactive marker and connector nodes on the four sides of a rotatable
 * container. Mouse handlers select the tile through the canvas selection and drag it by its
 * translate offsets. On release the tile either moves the step to the grid cell underneath or
 * glides back to where the drag began. snapTo runs every animated move and fires the canvas
 * layout-changed event at its end. Connector bounds in canvas coordinates are republished whenever
 * the tile, a connector or the container moves.
 */
package net.velsario.workflow.gui.javafx2.canvas;

import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Logger;

import javafx.animation.Interpolator;
import javafx.animation.RotateTransition;
import javafx.animation.TranslateTransition;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.Side;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

import net.velsario.workflow.gui.javafx2.FixedContextMenu;
import net.velsario.workflow.gui.javafx2.FixedMenuItem;
import net.velsario.workflow.gui.javafx2.VelsarioResourceBundle;
import net.velsario.workflow.gui.javafx2.PluginCell;
import net.velsario.workflow.gui.javafx2.StepDropper;
import net.velsario.workflow.gui.javafx2.Utils;
import net.velsario.workflow.gui.javafx2.canvas.connection.ConnectorNode;
import net.velsario.workflow.gui.javafx2.stepform.StepEditorDialog;
import net.velsario.workflow.model.Connector;
import net.velsario.workflow.model.ConnectorPosition;
import net.velsario.workflow.model.event.ModelChangeEvent;
import net.velsario.workflow.model.event.ModelChangeListener;
import net.velsario.workflow.model.step.Step;

/**
 * Implements CanvasNode so the canvas Selection can toggle it. Implements ModelChangeListener so
 * step changes refresh the view.
 */
public class StepNode extends Region implements ModelChangeListener, CanvasNode
{
    private static final Logger logger = Logger.getLogger(StepNode.class.toString());
    private Bounds containment;
    /**
     * True only between a primary press that starts a drag and the next release. Drag events are
     * ignored while it is false.
     */
    private boolean dragGesture = false;
    /**
     * True while the snap animation runs. New drags, release handling and calls to move are
     * refused meanwhile.
     */
    private boolean snapping = false;
    private Step step;
    private WorkflowCanvas canvas;
    private RotateTransition rotateClockwiseTransition;
    private RotateTransition rotateCounterClockwiseTransition;
    private Collection<ConnectorNode> connectorNodes;
    /**
     * Set once a drag actually shifts the tile or a snap starts, and cleared when the snap
     * finishes. isValidRelease ignores tiles with this set when checking occupied cells.
     */
    private BooleanProperty isMoving;
    private BooleanProperty interactiveProperty;
    private TranslateTransition snapTransition;
    private Label stepLabel;
    private BooleanProperty selectedProperty;
    private FixedContextMenu contextMenu;
    /**
     * Distance from the tile's translate position to the cursor at press time, in parent
     * coordinates. It keeps the tile's grip point fixed under the cursor during a drag.
     */
    private double dragAnchorX = 0;
    private double dragAnchorY = 0;
    /**
     * Translate position at press time. An invalid release animates back to it.
     */
    private double originDragX = 0;
    private double originDragY = 0;
    private Tooltip tooltip;

    public StepNode(Step step, double width, double height)
    {

        this.step = step;
        
        // Register this as a listener to the step as soon we are attached to a visual scene
        sceneProperty().addListener(new InvalidationListener()
        {

            @Override
            public void invalidated(Observable value)
            {
                // Leaving the scene removes the listener again, so a tile taken off the canvas
                // stops reacting to step changes.
                if(getScene() != null)
                {
                    step.addModelChangeListener(StepNode.this);
                }
                else
                {
                    step.removeModelChangeListener(StepNode.this);
                }
            }
        });
        
        getStyleClass().add("step");
        // Adds the step's hash code as a style class, giving each step's tile its own class name.
        getStyleClass().add(String.valueOf(step.hashCode()));
        setPrefSize(width, height);
        setMaxSize(width, height);
        // Clips to the tile size so nothing drawn by the children, such as the rotated connector
        // container, spills past the tile.
        setClip(new Rectangle(width, height));

        isMoving = new SimpleBooleanProperty(false);

        // A 200 ms ease-in-out move used by snapTo. Its target is set on each call.
        snapTransition = new TranslateTransition(Duration.millis(200), this);
        snapTransition.setInterpolator(Interpolator.EASE_BOTH);
        snapTransition.setCycleCount(1);

        selectedProperty = new SimpleBooleanProperty(false);
        // Mirrors the selected state as the "selected" style class, so styling follows select and
        // deselect.
        selectedProperty.addListener(new ChangeListener<Boolean>()
        {
            @Override
            public void changed(ObservableValue selectedProperty, Boolean oldSelectedValue, Boolean newSelectedValue)
            {
                if(newSelectedValue)
                {
                    getStyleClass().add("selected");
                }
                else
                {
                    getStyleClass().remove("selected");
                }
            }
        });
        
        tooltip = new Tooltip();
        
        // Each context menu entry forwards to the matching public method. Double-click and the
        // menu therefore share edit.
        FixedMenuItem editMenuItem = new FixedMenuItem(VelsarioResourceBundle.getBundle().getString("operation.step.edit"));
        editMenuItem.setFixedOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent ae)
            {
                StepNode.this.edit();
            }
        });
        
        FixedMenuItem duplicateMenuItem = new FixedMenuItem(VelsarioResourceBundle.getBundle().getString("operation.step.dup"));
        duplicateMenuItem.setFixedOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent ae)
            {
                StepNode.this.duplicate();
            }
        });
        
        FixedMenuItem deleteMenuItem = new FixedMenuItem(VelsarioResourceBundle.getBundle().getString("operation.step.delete"));
        deleteMenuItem.setFixedOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent ae)
            {
                StepNode.this.remove();
            }
        });

        FixedMenuItem rotateClockwiseMenuItem = new FixedMenuItem(VelsarioResourceBundle.getBundle().getString("operation.step.rotate.clockwise"));
        rotateClockwiseMenuItem.setFixedOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent ae)
            {
                StepNode.this.rotateClockwise();
            }
        });
        
        FixedMenuItem rotateCounterClockwiseMenuItem = new FixedMenuItem(VelsarioResourceBundle.getBundle().getString("operation.step.rotate.counterclockwise"));
        rotateCounterClockwiseMenuItem.setFixedOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent ae)
            {
                StepNode.this.rotateCounterClockwise();
            }
        });
        
        contextMenu = new FixedContextMenu(editMenuItem, duplicateMenuItem, deleteMenuItem, rotateClockwiseMenuItem, rotateCounterClockwiseMenuItem);
        
        stepLabel = new Label();
        // A step without a label leaves the text empty.
        if(step.getLabel() != null)
        {
            String localizedStepLabel = step.getLabel().get(VelsarioResourceBundle.getBundle().getLocale());
            stepLabel.setText(localizedStepLabel);
        }

        stepLabel.setPrefSize(width, height);
        getChildren().add(stepLabel);
        
        FlowPane pane = new FlowPane();
        pane.setPrefSize(width, height);
        pane.getStyleClass().add("icon-container");
        ImageView icon = PluginCell.buildIconView(step.getPluginName());
        icon.getStyleClass().add("icon");
        pane.getChildren().add(icon);
        getChildren().add(pane);

        // Recomputes the tooltip once the label has a positive, changed width. Whether the text
        // wraps is only known after layout.
        stepLabel.widthProperty().addListener(new ChangeListener<Number>()
        {
            @Override
            public void changed(ObservableValue value, Number oldWidth, Number newWidth)
            {
                if(newWidth.doubleValue() > 0 && oldWidth.doubleValue() != newWidth.doubleValue())
                {
                    updateTooltip();
                }
            }
        });

        Label interactiveIcon = new Label();
        // Bound to the marker's visibility. stateChanged keeps it in step with the step's
        // interactive flag.
        interactiveProperty = new SimpleBooleanProperty(step.isInteractive());
        interactiveIcon.visibleProperty().bind(interactiveProperty);
        interactiveIcon.setPrefSize(width, height);
        interactiveIcon.getStyleClass().add("interactive-icon");
        getChildren().add(interactiveIcon);
        
        AnchorPane connectorsContainer = new AnchorPane();
        // Rotation is stored in quarter turns, so for example 3 gives 270 degrees. Only the
        // connector container turns; the label and icon do not.
        connectorsContainer.setRotate(step.getRotation() * 90);
        connectorsContainer.prefWidthProperty().bind(widthProperty());
        connectorsContainer.prefHeightProperty().bind(heightProperty());

        HBox northConnectors = new HBox();
        northConnectors.getStyleClass().add("connectors-container");
        northConnectors.prefWidthProperty().bind(widthProperty());

        HBox southConnectors = new HBox();
        southConnectors.getStyleClass().add("connectors-container");
        southConnectors.prefWidthProperty().bind(widthProperty());
        // South connectors are pinned to the bottom edge and east ones to the right edge. North
        // and west boxes keep the default top-left place.
        AnchorPane.setBottomAnchor(southConnectors, 0.0);

        VBox eastConnectors = new VBox();
        eastConnectors.getStyleClass().add("connectors-container");
        eastConnectors.setPrefHeight(height);
        AnchorPane.setRightAnchor(eastConnectors, 0.0);

        VBox westConnectors = new VBox();
        westConnectors.getStyleClass().add("connectors-container");
        westConnectors.setPrefHeight(height);
        
        connectorsContainer.getChildren().add(northConnectors);
        connectorsContainer.getChildren().add(southConnectors);
        connectorsContainer.getChildren().add(eastConnectors);
        connectorsContainer.getChildren().add(westConnectors);

        getChildren().add(connectorsContainer);

        connectorNodes = new ArrayList<ConnectorNode>(1);
        // Each connector of the step's plugin becomes a ConnectorNode placed in the box for its
        // compass direction. A connector with an unknown direction is logged and still kept in
        // connectorNodes, but it is added to no box.
        for(Object c : step.getPlugin().getConnectors())
        {
            final Connector connector = (Connector) c;
            final ConnectorNode connectorNode = new ConnectorNode(connector, this);
            // Republishes the connector's bounds in canvas coordinates by converting through scene
            // coordinates. It is skipped until setCanvas has run.
            final ChangeListener<Bounds> connectorBoundsListener = new ChangeListener<Bounds>()
            {
                @Override
                public void changed(ObservableValue value, Bounds oldValue, Bounds newBounds)
                {
                    if(canvas != null)
                    {
                        connectorNode.boundsInCanvasProperty().setValue(canvas.sceneToLocal(connectorNode.localToScene(connectorNode.getLayoutBounds())));
                    }
                }
            };
            // Fires when the connector shifts inside its box.
            connectorNode.boundsInParentProperty().addListener(connectorBoundsListener);
            // A connector gets its size after its containers have moved, so its first laid out
            // place is published here.
            connectorNode.layoutBoundsProperty().addListener(connectorBoundsListener);
            connectorNodes.add(connectorNode);
            switch(connector.getPosition().getDirection())
            {
                case ConnectorPosition.NORTH:
                    northConnectors.getChildren().add(connectorNode);
                    break;
                case ConnectorPosition.SOUTH:
                    southConnectors.getChildren().add(connectorNode);
                    break;
                case ConnectorPosition.WEST:
                    westConnectors.getChildren().add(connectorNode);
                    break;
                case ConnectorPosition.EAST:
                    eastConnectors.getChildren().add(connectorNode);
                    break;
                default:
                    logger.warning("Unknown Connector Direction: " + connector.getPosition().getDirection());
                    break;
            }
        }

        // When the whole tile moves, for example during a drag or snap, every connector's canvas
        // position changes even though its own parent bounds do not, so all are republished here.
        boundsInParentProperty().addListener(new ChangeListener<Bounds>()
        {
            @Override
            public void changed(ObservableValue value, Bounds oldValue, Bounds newValue)
            {
                if(canvas != null)
                {
                    for(ConnectorNode connectorNode : connectorNodes)
                    {
                        connectorNode.boundsInCanvasProperty().setValue(canvas.sceneToLocal(connectorNode.localToScene(connectorNode.getLayoutBounds())));
                    }
                }
            }
        });

        // Each step of a rotate animation moves the connectors, so all their canvas bounds are
        // republished.
        connectorsContainer.rotateProperty().addListener(new ChangeListener<Number>()
        {
            @Override
            public void changed(ObservableValue value, Number oldValue, Number newValue)
            {
                for(ConnectorNode connectorNode : connectorNodes)
                {
                    connectorNode.boundsInCanvasProperty().setValue(canvas.sceneToLocal(connectorNode.localToScene(connectorNode.getLayoutBounds())));
                }
            }
        });

        // A double primary click opens the editor, and a secondary click opens the context menu.
        // Consuming the event keeps the click from bubbling to the canvas.
        onMouseClickedProperty().set(new EventHandler<MouseEvent>()
        {
            
            @Override
            public void handle(MouseEvent event)
            {
                event.consume();
                if(event.getButton() == MouseButton.PRIMARY)
                {
                    if(event.getClickCount() > 1)
                    {
                        edit();
                    }
                }
                else if(event.getButton() == MouseButton.SECONDARY)
                {
                    showContextMenu();
                }
            }

        });
        onMousePressedProperty().set(new EventHandler<MouseEvent>()
        {
            
            @Override
            public void handle(MouseEvent event)
            {
                event.consume();
                if(canvas == null)
                {
                    return;
                }


                // Pressing an unselected tile without Shift replaces the selection. Shift, or
                // pressing an already selected tile, keeps the current selection; add ignores a
                // tile that is already in it.
                if(!isSelected() && !event.isShiftDown()) {
                    canvas.getSelection().clear();
                }

                canvas.getSelection().add(StepNode.this);

                if(!snapping && event.getButton() == MouseButton.PRIMARY)
                {
                    dragGesture = true;

                    // The cursor is taken in parent coordinates so the anchor and later positions
                    // share one frame. For example, cursor 250 with translateX 200 gives anchor
                    // 50, and dragging to 310 then sets translateX 260.
                    Point2D cursor = localToParent(event.getX(), event.getY());

                    dragAnchorX = cursor.getX() - getTranslateX();
                    dragAnchorY = cursor.getY() - getTranslateY();

                    originDragX = getTranslateX();
                    originDragY = getTranslateY();

                    // Raises the tile so it draws above the other tiles while dragged.
                    toFront();
                }

                canvas.requestFocus();
            }
        });
        onMouseDraggedProperty().set(new EventHandler<MouseEvent>()
        {
            @Override
            public void handle(MouseEvent event)
            {
                event.consume();
                if(canvas == null)
                {
                    return;
                }
                if(!dragGesture)
                {
                    return;
                }
                if(!snapping && event.getButton() == MouseButton.PRIMARY)
                {

                    Point2D cursor = localToParent(event.getX(), event.getY());
                    double tx = cursor.getX() - dragAnchorX;
                    double ty = cursor.getY() - dragAnchorY;

                    // isMoving turns on only when a drag event is actually handled. A plain click
                    // therefore never counts as a move, and its release snaps nothing.
                    if(!isMoving.get())
                    {
                        isMoving.set(true);
                    }

                    setTranslateX(tx);
                    setTranslateY(ty);
                }
            }
        });
        onMouseReleasedProperty().set(new EventHandler<MouseEvent>()
        {
            @Override
            public void handle(MouseEvent event)
            {
                event.consume();
                if(canvas == null)
                {
                    return;
                }

                // Cleared before the checks, so any later drag needs a new press.
                dragGesture = false;

                if(isMoving.get() && !snapping && event.getButton() == MouseButton.PRIMARY)
                {
                    // A valid release commits the new cell to the model, then animates to that
                    // cell's exact origin read back from the step. For example, column 2 with
                    // column width 120 targets x 240. Otherwise the tile glides back to its press
                    // position and the model is untouched.
                    if(isValidRelease())
                    {
                        int column = canvas.toColumn(translateXProperty().doubleValue(), translateYProperty().doubleValue());
                        int row = canvas.toRow(translateXProperty().doubleValue(), translateYProperty().doubleValue());

                        step.moveTo(column, row);
                        snapTo((step.getColumn() * canvas.getColumnWidth()), step.getRow() * canvas.getRowHeight());
                    }
                    else
                    {
                        snapTo(originDragX, originDragY);
                    }
                }
            }
        });

        // Both rotations turn the connector container by a quarter turn over one second. The
        // step's stored rotation is only updated when the animation finishes.
        rotateClockwiseTransition = new RotateTransition(Duration.millis(1000), connectorsContainer);
        rotateClockwiseTransition.setByAngle(90);
        rotateClockwiseTransition.onFinishedProperty().set(new EventHandler<ActionEvent>(){

            @Override
            public void handle(ActionEvent ae)
            {
                step.rotateClockwise();
            }
            });
        rotateCounterClockwiseTransition = new RotateTransition(Duration.millis(1000), connectorsContainer);
        rotateCounterClockwiseTransition.setByAngle(-90);
        rotateCounterClockwiseTransition.onFinishedProperty().set(new EventHandler<ActionEvent>(){

            @Override
            public void handle(ActionEvent ae)
            {
                step.rotateCounterClockwise();
            }
            });

        logger.fine("New StepNode has been created: " + this);

    }

    @Override
    public void deselect() {
        selectedProperty.set(false);
    }

    /**
     * Asks the scene's StepDropper, looked up by style class, to load a copy of the step. The tile
     * must be in a scene, and nothing is placed on the canvas by this method itself.
     */
    public void duplicate()
    {
        StepDropper stepDropper = (StepDropper) getScene().lookup(".step-dropper");
        if(stepDropper != null)
        {
            Step duplicatedStep = step.duplicate();
            stepDropper.load(duplicatedStep);
        }
        else
        {
            logger.warning("Can't lookup the StepDropper node!");
        }
    }

    /**
     * Finds the editor dialog by id in the scene and fills it with this step. If there is no such
     * dialog, nothing happens.
     */
    public void edit()
    {
        StepEditorDialog stepEditorDialog = (StepEditorDialog) getScene().lookup("#step-editor-dialog");
        if(stepEditorDialog != null)
        {
            stepEditorDialog.loadForm(step);
            stepEditorDialog.show();
        }
    }

    public Collection<ConnectorNode> getConnectorNodes()
    {
        return connectorNodes;
    }

    public Step getStep()
    {
        return step;
    }

    public BooleanProperty isMovingProperty()
    {
        return isMoving;
    }

    @Override
    public boolean isSelected() {
        return selectedProperty.getValue();
    }

    /**
     * Checks the cell under the tile's current translate position. The release is invalid if that
     * is the step's own cell, lies outside the grid, or holds the step of another tile that is not
     * moving. For example, on a 5-column grid, column 5 is rejected.
     */
    public boolean isValidRelease()
    {
        int column = canvas.toColumn(translateXProperty().doubleValue(), translateYProperty().doubleValue());
        int row = canvas.toRow(translateXProperty().doubleValue(), translateYProperty().doubleValue());

        if(step.isAt(column, row))
        {
            return false;
        }

        if(column < 0 || column > canvas.getColumns() - 1 || row < 0 || row > canvas.getRows() - 1)
        {
            return false;
        }

        // Tiles with isMoving set, this one included, are not counted as occupying a cell.
        for(Object s : canvas.getStepNodes())
        {
            if(s instanceof StepNode)
            {
                final StepNode stepNode = (StepNode) s;
                if(!stepNode.isMovingProperty().getValue() && stepNode.getStep().isAt(column, row))
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Moves the step one cell in the given direction. Nothing happens during a drag or snap. The
     * target cell must be empty in the workflow model and inside the grid; then the model is
     * updated and the tile snaps to the cell.
     */
    public void move(WorkflowCanvas.Direction direction)
    {
        if(snapping || isMoving.get())
        {
            return;
        }

        int targetColumn = step.getColumn();
        int targetRow = step.getRow();

        if(direction == WorkflowCanvas.Direction.EAST)
        {
            targetColumn++;
        }
        else if(direction == WorkflowCanvas.Direction.WEST)
        {
            targetColumn--;
        }
        else if(direction == WorkflowCanvas.Direction.NORTH)
        {
            targetRow--;
        }
        else if(direction == WorkflowCanvas.Direction.SOUTH)
        {
            targetRow++;
        }
        
        // The occupancy test uses the model, not the tiles. For example, moving EAST from column 4
        // on a 5-column grid gives column 5, which fails the bounds check.
        if(step.getWorkflow().getStepAt(targetColumn, targetRow) == null && targetColumn >= 0 && targetColumn < canvas.getColumns() && targetRow >= 0 && targetRow < canvas.getRows())
        {
            step.moveTo(targetColumn, targetRow);
            snapTo(step.getColumn() * canvas.getColumnWidth(), step.getRow() * canvas.getRowHeight());
        }
    }

    public void rotateClockwise()
    {
        rotateClockwiseTransition.playFromStart();
    }

    public void rotateCounterClockwise()
    {
        rotateCounterClockwiseTransition.playFromStart();
    }

    public void showContextMenu()
    {
        contextMenu.show(this, Side.RIGHT, 0, 0);
    }

    @Override
    public void select()
    {
        selectedProperty.set(true);
    }
    
    public BooleanProperty selectedProperty() {
        return selectedProperty;
    }

    /**
     * Must run before the tile can be used. The mouse handlers return early, and connector bounds
     * stay unpublished, while canvas is null.
     */
    public void setCanvas(WorkflowCanvas canvas)
    {
        logger.fine("Setting canvas: " + canvas + " for Step Node: " + this);
        this.canvas = canvas;
        containment = canvas.getBoundsInLocal();
    }

    /**
     * Keeps the tile marked as moving and snapping until the 200 ms transition ends. It then
     * clears both flags and tells the canvas the layout changed. The finish handler is replaced on
     * each call.
     */
    public void snapTo(double targetX, double targetY)
    {
        if(!isMoving.get())
        {
            isMoving.set(true);
        }

        snapTransition.setToX(targetX);
        snapTransition.setToY(targetY);

        snapTransition.setOnFinished(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent event)
            {
                snapping = false;
                isMoving.set(false);
                canvas.fireLayoutChanged();
            }
        });

        snapping = true;
        snapTransition.playFromStart();
    }

    /**
     * Refreshes the interactive marker, the label and the tooltip from the step on any model
     * change event.
     */
    @Override
    public void stateChanged(ModelChangeEvent mce)
    {
        logger.finest("Step's state was changed: " + step.isInteractive());
        interactiveProperty.set(step.isInteractive());
        if(step.getLabel() == null)
        {
            stepLabel.setText("");
        }
        else
        {
            stepLabel.setText(step.getLabel().get(VelsarioResourceBundle.getBundle().getLocale()));
        }
        updateTooltip();
    }

    /**
     * Only removes the step from the workflow; this tile is not touched here.
     */
    public void remove()
    {
        step.getWorkflow().removeStep(step);
    }

    /**
     * Shows the plugin label when the step's label differs from it. Otherwise it shows the step
     * label only when that label wraps inside the tile, and removes the tooltip in all other
     * cases. For example, a step labelled like its plugin that fits on one line gets no tooltip.
     */
    private void updateTooltip() {
        String localizedStepLabel = step.getLabel() == null ? "" : step.getLabel().get(VelsarioResourceBundle.getBundle().getLocale());
        String localizedPluginLabel = step.getPlugin().getLabel().get(VelsarioResourceBundle.getBundle().getLocale());

        if (!localizedStepLabel.equals(localizedPluginLabel)) {
            tooltip.setText(localizedPluginLabel);
            Tooltip.install(this, tooltip);
        } else if (Utils.isWrapped(stepLabel)) {
            tooltip.setText(localizedStepLabel);
            Tooltip.install(this, tooltip);
        } else {
            Tooltip.uninstall(this, tooltip);
        }
    }
}
