/*
 * Canvas that accepts listeners for nodes being added or removed.
 */
package net.velsario.workflow.gui.base.canvas;

public interface Canvas {

    void addCanvasListener(CanvasListener listener);

}
