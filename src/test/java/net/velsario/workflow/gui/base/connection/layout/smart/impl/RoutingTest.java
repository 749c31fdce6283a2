/*
 * Checks the A* path finder on the canvas tile map: detours around costly blocks, the preference
 * for fewer turns, relaxed paths that keep only corners, giving up past the search limit,
 * connection sprites that mark their tiles, and map resizing. finder builds the configuration most
 * tests share, and tiles turns a path into "x,y" strings for comparison. Some tests read the
 * finder's nodes array and the map's mapTiles directly to check costs and array sizes.
 */
package net.velsario.workflow.gui.base.connection.layout.smart.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.velsario.workflow.gui.base.canvas.CanvasNodeEvent;
import net.velsario.workflow.gui.base.connection.layout.smart.pathfinder.AStarPathFinder;
import net.velsario.workflow.gui.base.connection.layout.smart.pathfinder.PathStep;
import net.velsario.workflow.gui.base.connection.layout.smart.pathfinder.TileBasedPath;
import net.velsario.workflow.gui.base.connection.layout.smart.pathfinder.heuristics.ManhattanHeuristic;

/**
 * The A* router on the tile maps that PathTest and the smart connection layout build.
 */
class RoutingTest {

    /**
     * The second argument limits how far the search goes (see
     * theSearchGivesUpPastItsMaximumDistance); the heuristic gets a factor of 2.
     */
    static AStarPathFinder finder(CanvasTileBasedMap map) {
        return new AStarPathFinder(map, 500, false, new ManhattanHeuristic(2f));
    }

    static List<String> tiles(TileBasedPath path) {
        List<String> tiles = new ArrayList<String>();
        for (PathStep step : path.getPathSteps()) {
            tiles.add(step.getX() + "," + step.getY());
        }
        return tiles;
    }

    @Test
    void pathTestsSearchGoesRoundTheBlock() {
        // the map of PathTest: 20 x 15 tiles with two 5 x 5 blocks of cost 10
        CanvasTileBasedMap map = new CanvasTileBasedMap(20, 15);
        AStarPathFinder finder = finder(map);
        // A 5 x 5 block at 0,0 with cost 10; the next one covers columns 7 to 11 and rows 5 to 9.
        map.addTileBasedSprite(new RectangularTileBasedSprite(map, 0, 0, 5, 5, 10));
        map.addTileBasedSprite(new RectangularTileBasedSprite(map, 7, 5, 5, 5, 10));
        // Sprite costs add to the tile's own cost: 1 + 10 = 11 inside the second block.
        assertEquals(11f, map.getTileCost(8, 6));

        // Resets the visited marks so the checks below see only this search.
        map.clearVisited();
        // The straight line along row 7 would cross the second block, so the path has to go round
        // it.
        TileBasedPath path = finder.findPath(new PathFindingMover(), 5, 7, 14, 7);

        assertEquals("5,7", tiles(path).get(0));
        assertEquals("14,7", tiles(path).get(path.getLength() - 1));
        // Each move is one tile horizontally or vertically, never diagonal, and every tile entered
        // costs 1, so no tile of either block is used.
        for (int i = 1; i < path.getLength(); i++) {
            PathStep a = path.getStep(i - 1);
            PathStep b = path.getStep(i);
            assertEquals(1, Math.abs(a.getX() - b.getX()) + Math.abs(a.getY() - b.getY()));
            assertEquals(1f, map.getTileCost(b.getX(), b.getY()), "the path enters the block at " + tiles(path).get(i));
        }
        // The start is visited but the far corner is not, so the search did not spread over the
        // whole map.
        assertTrue(map.visited(5, 7));
        assertFalse(map.visited(19, 14));
        // nodes is indexed by x first, then y.
        AStarPathFinder.Node target = finder.nodes[14][7];
        // The target's cost is one per move (length minus one) plus an extra 2 * 15 on this route.
        assertEquals(path.getLength() - 1 + 2 * 15f, target.getCost());
        assertEquals(0f, target.getHeuristic());
        // An odd direction marks a vertical move, so the last move into 14,7 comes from above or
        // below.
        assertEquals(1, target.getDirection() % 2, "entered vertically");
    }

    @Test
    void ofTwoRoutesOfEqualLengthTheOneWithFewerTurnsWins() {
        // From 0,0 to 4,3 the shortest route has 7 moves, so 8 tiles. A relaxed path of 3 points
        // (start, one corner, end) means the chosen route turns only once.
        TileBasedPath path = finder(new CanvasTileBasedMap(10, 10)).findPath(new PathFindingMover(), 0, 0, 4, 3);
        assertEquals(8, path.getLength());
        assertEquals(3, path.getRelaxedPath().getLength());
    }

    @Test
    void theRelaxedPathKeepsStartCornersAndEnd() {
        TileBasedPath path = new TileBasedPath();
        // The corners are 2,0 and 2,2; 1,0 and 2,1 lie on straight runs and are dropped from the
        // relaxed path.
        int[][] steps = {{0, 0}, {1, 0}, {2, 0}, {2, 1}, {2, 2}, {3, 2}};
        for (int[] step : steps) {
            path.appendStep(step[0], step[1]);
        }
        assertEquals(List.of("0,0", "2,0", "2,2", "3,2"), tiles(path.getRelaxedPath()));
        // contains looks at every step, not only the relaxed ones.
        assertTrue(path.contains(2, 1));
        assertFalse(path.contains(1, 1));
    }

    @Test
    void theSearchGivesUpPastItsMaximumDistance() {
        CanvasTileBasedMap map = new CanvasTileBasedMap(20, 20);
        // Reaching 10,10 from 0,0 takes 20 moves, far beyond a limit of 5. The second target,
        // 25,3, lies outside the 20 x 20 map, so there is no path either.
        assertNull(new AStarPathFinder(map, 5, false, new ManhattanHeuristic(1f)).findPath(new PathFindingMover(), 0, 0, 10, 10));
        assertNull(finder(map).findPath(new PathFindingMover(), 0, 0, 25, 3));
    }

    @Test
    void aConnectionSpriteSetsItsTilesAndRemovingItResetsThem() {
        CanvasTileBasedMap map = new CanvasTileBasedMap(10, 10);
        // On an empty map the path runs straight along row 1 from 1,1 to 6,1.
        TileBasedPath path = finder(map).findPath(new PathFindingMover(), 1, 1, 6, 1);
        ConnectionNodeTileBasedSprite sprite = new ConnectionNodeTileBasedSprite(map, null);
        map.addTileBasedSprite(sprite);

        // An event carrying the path is what makes the sprite mark tiles; the event source is not
        // used here.
        CanvasNodeEvent event = new CanvasNodeEvent(null);
        event.setPath(path);
        sprite.canvasNodeUpdated(event);
        // mapTiles is indexed [x][y]: 3,1 is on the path and 3,2 just below it.
        assertEquals((float) TileCosts.CONNECTION_TILE_COST, map.mapTiles[3][1]);
        assertEquals((float) TileCosts.EMPTY_TILE_COST, map.mapTiles[3][2]);

        map.removeTileBasedSprite(sprite);
        // Removing the sprite takes its cost away again, so the tile reads 1.
        assertEquals(1f, map.getTileCost(3, 1));
    }

    @Test
    void aResizedMapIsSearchedOverItsNewSize() {
        CanvasTileBasedMap map = new CanvasTileBasedMap(5, 5);
        // The finder is built while the map is still 5 x 5.
        AStarPathFinder finder = finder(map);
        map.resize(30, 20);
        // From 0,0 to 25,15 takes 25 + 15 = 40 moves, so 41 tiles.
        TileBasedPath path = finder.findPath(new PathFindingMover(), 0, 0, 25, 15);
        assertNotNull(path);
        assertEquals(41, path.getLength());
        // The finder's node array now has 30 columns, so it follows the map's new size.
        assertEquals(30, finder.nodes.length);
    }
}
