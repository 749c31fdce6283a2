/*
 * Shows one content node inside a clipped group, with two overlay scrollbars, a shared zoom
 * transform and right-button panning. Each scrollbar's value shifts the content by its negative,
 * and its maximum is how far the scaled content overhangs the pane, recomputed by one bounds
 * listener. The listener runs when content is set, when its scaled bounds change and when the pane
 * is resized. The zoom slider and an internal scale property are bound both ways, so the slider,
 * the wheel animation and the transform share one value. The scaling and panGesture flags carry
 * state between separate mouse and wheel events.
 */
package net.velsario.workflow.gui.javafx2;

import java.util.logging.Logger;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Orientation;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.Slider;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Rectangle;
import javafx.scene.transform.Scale;
import javafx.util.Duration;

/**
 * A container for zoom and scroll functionality.
 *
 */
public class ZoomScrollPane extends Pane {

    private Logger logger = Logger.getLogger(ZoomScrollPane.class.getName());
    /**
     * Scale change for one wheel notch; from 1.0, one notch up gives 1.1.
     */
    private double scaleIncrement = 0.1;
    /**
     * True while a wheel zoom animation runs; wheel events are ignored until the timeline's finish
     * handler clears it.
     */
    private boolean scaling = false;
    /**
     * Scene coordinates of the last drag point; each drag event measures its movement from here
     * and then moves this point.
     */
    private double panStartX;
    private double panStartY;
    /**
     * Set only by a secondary-button press, so drags that did not start that way in this pane do
     * not pan.
     */
    private boolean panGesture = false;
    private ScrollBar horizontalScrollBar;
    private ScrollBar verticalScrollBar;
    private ObjectProperty contentProperty;
    private Group placeholder;
    /**
     * Added to each overhang so content next to an edge can scroll clear of the other bar; it also
     * places both bars along the pane's right and bottom edges.
     */
    private double scrollbarThickness = 12;

    /**
     * Constructor.
     *
     * @param zoomSlider the zoom scale slider bound to the content scale.
     */
    public ZoomScrollPane(Slider zoomSlider) {
        getStyleClass().add("zoom-scroll-pane");
        // horizontal scrollbar
        horizontalScrollBar = new ScrollBar();
        DoubleProperty horizontalGap = new SimpleDoubleProperty();
        // The bar shows once content comes within the bar thickness of the edge; in a 900 wide
        // pane, content 890 wide gives a gap of 2 and a visible bar.
        horizontalScrollBar.visibleProperty().bind(horizontalGap.greaterThan(0));
        horizontalScrollBar.maxProperty().bind(horizontalGap);
        // When the maximum shrinks after zooming out or resizing, the value is pulled back so the
        // content is not left scrolled past its end; value 80 with a new maximum of 50 becomes 50.
        horizontalScrollBar.maxProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                if (horizontalScrollBar.getValue() > newValue.doubleValue()) {
                    horizontalScrollBar.setValue(newValue.doubleValue());
                }
            }
        });
        // vertical scrollbar
        verticalScrollBar = new ScrollBar();
        verticalScrollBar.setOrientation(Orientation.VERTICAL);
        DoubleProperty verticalGap = new SimpleDoubleProperty();
        verticalScrollBar.visibleProperty().bind(verticalGap.greaterThan(0));
        verticalScrollBar.maxProperty().bind(verticalGap);
        verticalScrollBar.maxProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                if (verticalScrollBar.getValue() > newValue.doubleValue()) {
                    verticalScrollBar.setValue(newValue.doubleValue());
                }
            }
        });
        // Recomputed when content is set, whenever its scaled bounds change, for example while a
        // zoom animation runs, and when the pane is resized.
        final ChangeListener<Bounds> contentBoundsListener = new ChangeListener<Bounds>() {
            @Override
            public void changed(ObservableValue<? extends Bounds> observable, Bounds oldValue, Bounds newBounds) {
                // Example: content 1000 wide scaled in a 900 wide pane gives 1000 - 900 + 12 = 112
                // as the horizontal maximum.
                horizontalGap.setValue(Math.max(0, newBounds.getWidth() - getWidth() + scrollbarThickness));
                verticalGap.setValue(Math.max(0, newBounds.getHeight() - getHeight() + scrollbarThickness));
            }
        };
        placeholder = new Group();
        Rectangle viewport = new Rectangle();
        // The rectangle tracks the pane size and clips the group, so zoomed or translated content
        // never draws outside the pane.
        viewport.widthProperty().bind(widthProperty());
        viewport.heightProperty().bind(heightProperty());
        placeholder.setClip(viewport);
        viewport.layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {
            @Override
            public void changed(ObservableValue<? extends Bounds> observable, Bounds oldValue, Bounds newBounds) {
                horizontalScrollBar.setPrefWidth(newBounds.getWidth());
                // The vertical bar is one thickness shorter so the two bars do not overlap in the
                // bottom right corner.
                verticalScrollBar.setPrefHeight(newBounds.getHeight() - scrollbarThickness);
                horizontalScrollBar.setTranslateY(newBounds.getHeight() - scrollbarThickness);
                verticalScrollBar.setTranslateX(newBounds.getWidth() - scrollbarThickness);
                // A resize changes both overhangs, so the gaps are recomputed from the content's
                // current scaled bounds.
                if (getContent() != null) {
                    contentBoundsListener.changed(null, null, getContent().getBoundsInParent());
                }
            }
        });
        // One scale pivoted at the origin, moved from old content to new; the two-way binding
        // first sets the slider to 1.
        final Scale scaleTransform = new Scale(1, 1, 0, 0);
        final DoubleProperty scaleProperty = new SimpleDoubleProperty(1);
        Bindings.bindBidirectional(zoomSlider.valueProperty(), scaleProperty);
        scaleTransform.xProperty().bind(scaleProperty);
        scaleTransform.yProperty().bind(scaleProperty);
        this.contentProperty = new SimpleObjectProperty();
        contentProperty().addListener(new ChangeListener<Node>() {
            @Override
            public void changed(ObservableValue<? extends Node> observable, Node oldContent, Node newContent) {
                // The replaced content gives up the zoom, the scrolling and the bounds listener.
                if (oldContent != null) {
                    oldContent.getTransforms().remove(scaleTransform);
                    oldContent.translateXProperty().unbind();
                    oldContent.translateYProperty().unbind();
                    oldContent.boundsInParentProperty().removeListener(contentBoundsListener);
                }
                // Binding translation to the negated scroll value moves content left by 50 when
                // the bar scrolls right by 50.
                newContent.getTransforms().add(scaleTransform);
                newContent.translateXProperty().bind(horizontalScrollBar.valueProperty().multiply(-1));
                newContent.translateYProperty().bind(verticalScrollBar.valueProperty().multiply(-1));
                // Sets the gaps right away, because the bounds listener only reports later
                // changes.
                contentBoundsListener.changed(null, null, newContent.getBoundsInParent());
                newContent.boundsInParentProperty().addListener(contentBoundsListener);
                ZoomScrollPane.this.placeholder.getChildren().remove(oldContent);
                ZoomScrollPane.this.placeholder.getChildren().add(newContent);
            }
        });
        this.addEventHandler(ScrollEvent.SCROLL, new EventHandler<ScrollEvent>() {
            @Override
            public void handle(ScrollEvent event) {
                // The delta is reduced to -1, 0 or 1, so one wheel event zooms by a fixed step
                // whatever the wheel speed; a zero delta keeps the scale.
                double wheelDirection = -1 * event.getDeltaY();
                if (wheelDirection != 0) {
                    wheelDirection /= Math.abs(wheelDirection);
                }
                if (!scaling) {
                    double originScale = scaleProperty.getValue();
                    // Wheel up (positive deltaY) gives wheelDirection = -1, so it zooms in. Example: 1.0
                    // becomes 1.1. The result is clamped to the slider's range.
                    double targetScale = originScale - 1 * wheelDirection * scaleIncrement;
                    // The target is clamped to the slider range, so the animation cannot push the
                    // scale past the slider limits.
                    if (targetScale > zoomSlider.getMax()) {
                        targetScale = zoomSlider.getMax();
                    }
                    if (targetScale < zoomSlider.getMin()) {
                        targetScale = zoomSlider.getMin();
                    }
                    Timeline timeline = new Timeline();
                    timeline.setCycleCount(1);
                    timeline.setAutoReverse(true);
                    // The scale is animated over 300 ms, and through the two-way binding the
                    // slider follows along the way.
                    KeyValue kv = new KeyValue(scaleProperty, targetScale, Interpolator.EASE_BOTH);
                    KeyFrame kf = new KeyFrame(Duration.millis(300), kv);
                    timeline.getKeyFrames().add(kf);
                    timeline.play();
                    timeline.onFinishedProperty().set(new EventHandler() {
                        @Override
                        public void handle(Event event) {
                            scaling = false;
                        }
                    });

                    // Set after starting the timeline; only the finish handler resets it, so one
                    // wheel zoom runs at a time.
                    scaling = true;
                }
            }
        });
        this.onMousePressedProperty().set(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (event.isSecondaryButtonDown()) {
                    panStartX = event.getSceneX();
                    panStartY = event.getSceneY();
                    panGesture = true;
                }
            }
        });
        this.onMouseDraggedProperty().set(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (event.isSecondaryButtonDown()) {
                    if (!panGesture) {
                        return;
                    }
                    // Panning shows a move cursor until the button is released.
                    setCursor(Cursor.MOVE);
                    double dX = event.getSceneX() - panStartX;
                    double dY = event.getSceneY() - panStartY;
                    panStartX = event.getSceneX();
                    panStartY = event.getSceneY();
                    // Dragging right moves the content right, so the scroll value falls by the
                    // drag distance, clamped to 0 and the maximum; value 40 with a drag of 60
                    // gives 0.
                    double scrollHValue = horizontalScrollBar.getValue() - dX;
                    scrollHValue = Math.max(scrollHValue, 0);
                    scrollHValue = Math.min(scrollHValue, horizontalScrollBar.getMax());
                    double scrollVValue = verticalScrollBar.getValue() - dY;
                    scrollVValue = Math.max(scrollVValue, 0);
                    scrollVValue = Math.min(scrollVValue, verticalScrollBar.getMax());
                    horizontalScrollBar.setValue(scrollHValue);
                    verticalScrollBar.setValue(scrollVValue);
                }
            }
        });
        this.onMouseReleasedProperty().set(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Any button release ends the pan.
                panGesture = false;
                setCursor(Cursor.DEFAULT);
            }
        });
        // The content group is added first so both scrollbars are drawn above it.
        getChildren().add(placeholder);
        getChildren().add(horizontalScrollBar);
        getChildren().add(verticalScrollBar);
    }

    /**
     * The property is untyped; its listener treats the value as a Node, and setContent only passes
     * Nodes.
     */
    public final ObjectProperty contentProperty() {
        return this.contentProperty;
    }

    /**
     * @return the scroll content.
     */
    public Node getContent() {
        return (Node) contentProperty.get();
    }

    /**
     * @return the horizontal change value.
     */
    public double getHvalue() {
        // The value is a pixel offset in scaled content space, from 0 to the current horizontal
        // overhang.
        return horizontalScrollBar.getValue();
    }

    /**
     * @return the vertical change value.
     */
    public double getVvalue() {
        return verticalScrollBar.getValue();
    }

    /**
     * Set the scroll content.
     *
     * @param content the given content node.
     */
    public void setContent(Node content) {
        contentProperty.setValue(content);
    }

    /**
     * Set the horizontal change value.
     */
    public void setHvalue(double value) {
        // The value is not clamped here; the translation follows it directly, and a value above
        // the maximum only changes when the maximum next shrinks below it.
        horizontalScrollBar.setValue(value);
    }

    /**
     * Set the vertical change value.
     */
    public void setVvalue(double value) {
        verticalScrollBar.setValue(value);
    }
}
