/*
 * Holds at most one Step, shows it as a 70 by 70 StepNode that follows the mouse over the whole
 * scene, and hands it to the WorkflowCanvas when the mouse is released. load and loadFromPlugin
 * fill and enable it; a release while loaded calls stepDropped and then unload, which disables and
 * empties it. The scene-wide mouse filters are installed whenever the node's scene changes.
 */
package net.velsario.workflow.gui.javafx2;

import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;

import net.velsario.workflow.gui.javafx2.canvas.DraggableNode;
import net.velsario.workflow.gui.javafx2.canvas.StepNode;
import net.velsario.workflow.gui.javafx2.canvas.WorkflowCanvas;
import net.velsario.workflow.model.Plugin;
import net.velsario.workflow.model.step.Step;

public class StepDropper extends DraggableNode {

    public static final String SELECTOR = "step-dropper";
    private WorkflowCanvas dropTarget;

    private static final Logger logger = Logger.getLogger(StepDropper.class.getName());

    private Step loadedStep;

    public StepDropper(final WorkflowCanvas dropTarget) {
        super();
        setId(SELECTOR);
        getStyleClass().add(SELECTOR);
        this.dropTarget = dropTarget;

        opacityProperty().set(1);

        final EventHandler<MouseEvent> translationHandler = new EventHandler<MouseEvent>() {
            @Override
            public void handle(final MouseEvent me) {
                // The same 35-pixel offset is used for the drop position, so the step lands where
                // the dropper was drawn.
                StepDropper.this.setTranslateX(me.getSceneX() - 35);
                StepDropper.this.setTranslateY(me.getSceneY() - 35);
            }
        };

        final EventHandler<MouseEvent> stepDropHandler = new EventHandler<MouseEvent>() {
            @Override
            public void handle(final MouseEvent me) {
                if (isLoaded()) {
                    // Unloading after the drop means later releases do nothing until another step
                    // is loaded.
                    getDropTarget().stepDropped(loadedStep, me.getSceneX() - 35, me.getSceneY() - 35);
                    unload();
                }
            }
        };

        this.sceneProperty().addListener(new ChangeListener<Scene>() {
            @Override
            public void changed(ObservableValue o, Scene oldVal, Scene newVal) {
                // Filters on the scene see moves, drags and releases anywhere in it before any
                // child handles them.
                getScene().addEventFilter(MouseEvent.MOUSE_MOVED, translationHandler);
                getScene().addEventFilter(MouseEvent.MOUSE_DRAGGED, translationHandler);
                getScene().addEventFilter(MouseEvent.MOUSE_RELEASED, stepDropHandler);
            }
        });
    }

    private WorkflowCanvas getDropTarget() {
        return dropTarget;
    }

    public boolean isLoaded() {
        return loadedStep != null;
    }

    public void load(final Step step) {
        logger.config("Loading step: " + step.toString());
        loadedStep = step;
        getChildren().add(new StepNode(step, 70, 70));
        setDisable(false);
    }

    public void loadFromPlugin(final Plugin plugin) {
        // The step takes the plugin's label and the plugin itself; PluginCell calls this only
        // while nothing is loaded.
        load(new Step(plugin.getLabel(), plugin, -1, -1));
    }

    private void unload() {
        setDisable(true);
        loadedStep = null;
        getChildren().clear();
    }
}
