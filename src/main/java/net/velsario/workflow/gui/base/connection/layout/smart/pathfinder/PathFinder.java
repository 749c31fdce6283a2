package net.velsario.workflow.gui.base.connection.layout.smart.pathfinder;

/**
 * Finds the cheapest path between two tiles of a map.
 */
public interface PathFinder {

    /**
     * @return the path from the start to the target tile, or null when there is none
     */
    TileBasedPath findPath(Mover mover, int sx, int sy, int tx, int ty);
}
