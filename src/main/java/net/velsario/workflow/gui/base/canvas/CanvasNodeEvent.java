/*
 * Event about a canvas node that can also carry a tile path set after construction.
 */
package net.velsario.workflow.gui.base.canvas;

import net.velsario.workflow.gui.base.connection.layout.smart.pathfinder.TileBasedPath;

public class CanvasNodeEvent {

    private CanvasNode source;
    private TileBasedPath path;

    public CanvasNodeEvent(CanvasNode source) {
        this.source = source;
    }

    public CanvasNode getSource() {
        return source;
    }

    /**
     * The path starts null; ConnectionNodeTileBasedSprite reads it through getPath and adopts it
     * as its new route.
     */
    public void setPath(TileBasedPath path) {
        this.path = path;
    }

    public TileBasedPath getPath() {
        return path;
    }
}
