package net.velsario.workflow.gui.base.connection.layout.smart.pathfinder.heuristics;

import net.velsario.workflow.gui.base.connection.layout.smart.pathfinder.AStarHeuristic;
import net.velsario.workflow.gui.base.connection.layout.smart.pathfinder.Mover;
import net.velsario.workflow.gui.base.connection.layout.smart.pathfinder.TileBasedMap;

/**
 * The number of tiles to the target along the axes, times the cost of one tile.
 */
public class ManhattanHeuristic implements AStarHeuristic {

    private float minimumCost;

    public ManhattanHeuristic(float minimumCost) {
        this.minimumCost = minimumCost;
    }

    public float getCost(TileBasedMap map, Mover mover, int x, int y, int tx, int ty) {
        return minimumCost * (Math.abs(tx - x) + Math.abs(ty - y));
    }
}
