/*
 * Callbacks for a canvas node that moves to new coordinates or is updated.
 */
package net.velsario.workflow.gui.base.canvas;

public interface CanvasNodeListener {

    void canvasNodeMoved(float x, float y);

    void canvasNodeUpdated(CanvasNodeEvent event);
    
}
