/*
 * Event naming the canvas that fired it and, optionally, the affected node, both fixed at
 * construction.
 */
package net.velsario.workflow.gui.base.canvas;

public class CanvasEvent {

    private Canvas source;
    private CanvasNode canvasNode;

    public CanvasEvent(Canvas source) {
        // A node-less event leaves the node null, so getCanvasNode can return null.
        this(source, null);
    }
    
    public CanvasEvent(Canvas source, CanvasNode canvasNode) {
        this.source = source;
        this.canvasNode = canvasNode;
    }

    public CanvasNode getCanvasNode() {
        return canvasNode;
    }

    public Canvas getSource() {
        return source;
    }
}
