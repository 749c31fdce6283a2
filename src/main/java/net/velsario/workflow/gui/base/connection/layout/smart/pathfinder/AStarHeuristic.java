package net.velsario.workflow.gui.base.connection.layout.smart.pathfinder;

/**
 * Estimates the cost still needed from a tile to the target.
 */
public interface AStarHeuristic {

    float getCost(TileBasedMap map, Mover mover, int x, int y, int tx, int ty);
}
