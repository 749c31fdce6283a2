package net.velsario.workflow.gui.base.connection.layout.smart.pathfinder;

import java.util.Comparator;
import java.util.PriorityQueue;

import net.velsario.workflow.gui.base.connection.layout.smart.impl.TileCosts;

/**
 * A* search over a tile based map. Entering a tile costs the map's tile cost, plus
 * TileCosts.TURN_PENALTY_COST when the path changes its direction there, so of two routes of
 * equal length the one with fewer turns wins.
 */
public class AStarPathFinder implements PathFinder {

    /**
     * Direction of a node that was not entered from another one.
     */
    public static final int NO_DIRECTION = -1;

    /**
     * Steps east, south, west and north, then the four diagonals; a step's index is its direction.
     */
    private static final int[] STEP_X = {1, 0, -1, 0, 1, -1, -1, 1};
    private static final int[] STEP_Y = {0, 1, 0, -1, 1, 1, -1, -1};

    /**
     * The search state of one tile.
     */
    public class Node {
        private int x;
        private int y;
        private float cost;
        private float heuristic;
        private int direction;
        private float directionCost;
        private int depth;
        private Node parent;
        private boolean closed;

        public Node(int x, int y) {
            this.x = x;
            this.y = y;
            direction = NO_DIRECTION;
        }

        /**
         * The cost of the cheapest path found from the start to this tile.
         */
        public float getCost() {
            return cost;
        }

        /**
         * The estimated cost from this tile to the target.
         */
        public float getHeuristic() {
            return heuristic;
        }

        /**
         * The direction this tile was entered in, or NO_DIRECTION.
         */
        public int getDirection() {
            return direction;
        }

        /**
         * The turn penalty paid on entering this tile.
         */
        public float getDirectionCost() {
            return directionCost;
        }
    }

    /**
     * The search state of each tile, indexed [x][y]. It holds the figures of the last search.
     */
    public Node[][] nodes;

    private TileBasedMap map;
    private int maxSearchDistance;
    private boolean allowDiagMovement;
    private AStarHeuristic heuristic;

    /**
     * @param maxSearchDistance the number of steps beyond which the search gives up
     * @param allowDiagMovement true to step to the eight neighbours, false for four
     */
    public AStarPathFinder(TileBasedMap map, int maxSearchDistance, boolean allowDiagMovement,
            AStarHeuristic heuristic) {
        this.map = map;
        this.maxSearchDistance = maxSearchDistance;
        this.allowDiagMovement = allowDiagMovement;
        this.heuristic = heuristic;
        createNodes();
    }

    /**
     * One fresh node per tile of the map's current size.
     */
    private void createNodes() {
        nodes = new Node[map.getColumns()][map.getRows()];
        for (int x = 0; x < map.getColumns(); x++) {
            for (int y = 0; y < map.getRows(); y++) {
                nodes[x][y] = new Node(x, y);
            }
        }
    }

    private boolean isInside(int x, int y) {
        return x >= 0 && y >= 0 && x < map.getColumns() && y < map.getRows();
    }

    public TileBasedPath findPath(Mover mover, int sx, int sy, int tx, int ty) {
        // the map may have been resized since the last search
        createNodes();
        if (!isInside(sx, sy) || !isInside(tx, ty)) {
            return null;
        }

        PriorityQueue<Node> open = new PriorityQueue<Node>(11, new Comparator<Node>() {
            public int compare(Node n1, Node n2) {
                int order = Float.compare(n1.cost + n1.heuristic, n2.cost + n2.heuristic);
                return order != 0 ? order : Float.compare(n1.heuristic, n2.heuristic);
            }
        });
        Node target = nodes[tx][ty];
        Node start = nodes[sx][sy];
        start.heuristic = heuristic.getCost(map, mover, sx, sy, tx, ty);
        open.add(start);

        int steps = allowDiagMovement ? 8 : 4;
        while (!open.isEmpty()) {
            Node current = open.poll();
            if (current == target) {
                break;
            }
            current.closed = true;
            map.markVisited(current.x, current.y);
            if (current.depth >= maxSearchDistance) {
                continue;
            }
            for (int direction = 0; direction < steps; direction++) {
                int x = current.x + STEP_X[direction];
                int y = current.y + STEP_Y[direction];
                if (!isInside(x, y) || nodes[x][y].closed) {
                    continue;
                }
                Node neighbour = nodes[x][y];
                float directionCost = (current.direction != NO_DIRECTION && current.direction != direction)
                        ? TileCosts.TURN_PENALTY_COST : 0;
                float cost = current.cost + map.getTileCost(x, y) + directionCost;
                // an unclosed node has a parent exactly when it waits in the open queue
                boolean isOpen = neighbour.parent != null;
                if (!isOpen || cost < neighbour.cost) {
                    if (isOpen) {
                        open.remove(neighbour);
                    }
                    neighbour.cost = cost;
                    neighbour.heuristic = heuristic.getCost(map, mover, x, y, tx, ty);
                    neighbour.direction = direction;
                    neighbour.directionCost = directionCost;
                    neighbour.depth = current.depth + 1;
                    neighbour.parent = current;
                    open.add(neighbour);
                }
            }
        }

        if (target != start && target.parent == null) {
            return null;
        }
        TileBasedPath path = new TileBasedPath();
        for (Node node = target; node != null; node = node.parent) {
            path.prependStep(node.x, node.y);
        }
        return path;
    }
}
