/*
 * Keeps a connection's route on the tile map so path finding sees those tiles as costlier.
 * getTileCost reports CONNECTION_TILE_COST on tiles of the current path and 0 elsewhere.
 * canvasNodeUpdated rewrites the map's shared mapTiles array: the old path goes back to
 * EMPTY_TILE_COST, then the new path gets CONNECTION_TILE_COST. Removal resets the path tiles the
 * same way, and moving throws a SystemException.
 */
package net.velsario.workflow.gui.base.connection.layout.smart.impl;

import java.util.logging.Logger;

import net.velsario.workflow.gui.base.canvas.CanvasNodeEvent;
import net.velsario.workflow.gui.base.connection.layout.smart.pathfinder.PathStep;
import net.velsario.workflow.gui.base.connection.layout.smart.pathfinder.TileBasedMap;
import net.velsario.workflow.gui.base.connection.layout.smart.pathfinder.TileBasedPath;
import net.velsario.workflow.model.SystemException;

public class ConnectionNodeTileBasedSprite extends TileBasedSprite {

    public static final Logger logger = Logger.getLogger(ConnectionNodeTileBasedSprite.class.getName());

    private TileBasedPath currentConnectionPath;

    public ConnectionNodeTileBasedSprite(TileBasedMap map, TileBasedPath path) {
        super(map);
        this.currentConnectionPath = path;
    }

    public float getTileCost(int x, int y) {
        if (currentConnectionPath != null && currentConnectionPath.contains(x, y)) {
            return TileCosts.CONNECTION_TILE_COST;
        }
        return 0;
    }

    protected void spriteRemoved() {
        clearPathTiles();
    }

    /**
     * Writes straight into the map's tile array, so the map must be a CanvasTileBasedMap. A null
     * path leaves the array untouched.
     */
    private void clearPathTiles() {
        if (currentConnectionPath != null) {
            for (PathStep pathStep : currentConnectionPath.getPathSteps()) {
                ((CanvasTileBasedMap) map).mapTiles[pathStep.getX()][pathStep.getY()] = TileCosts.EMPTY_TILE_COST;
            }
        }
    }

    public void canvasNodeUpdated(CanvasNodeEvent event) {
        // Clearing first matters, or tiles that are only on the old route would keep the
        // connection cost.
        clearPathTiles();
        // A null event only clears the old tiles and keeps the current path reference.
        if (event != null) {
            final TileBasedPath newConnectionPath = event.getPath();
            currentConnectionPath = newConnectionPath;
            for (PathStep pathStep : currentConnectionPath.getPathSteps()) {
                ((CanvasTileBasedMap) map).mapTiles[pathStep.getX()][pathStep.getY()] = TileCosts.CONNECTION_TILE_COST;
            }
        }

    }

    public void canvasNodeMoved(float x, float y) {
        throw new SystemException("Connections can't be moved around!");
    }
}
