/*
 * Callbacks for nodes being added to or removed from a canvas.
 */
package net.velsario.workflow.gui.base.canvas;

public interface CanvasListener {

    void nodeAdded(CanvasEvent event);

    void nodeRemoved(CanvasEvent event);

}
