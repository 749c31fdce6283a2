package net.velsario.workflow.gui.base.connection.layout.smart.pathfinder;

/**
 * A grid of tiles that a path finder searches. No tile is blocked; costly tiles are only avoided.
 */
public interface TileBasedMap {

    int getColumns();

    int getRows();

    /**
     * The cost of entering the tile.
     */
    float getTileCost(int x, int y);

    /**
     * Called by the path finder for each tile it visits.
     */
    void markVisited(int x, int y);
}
