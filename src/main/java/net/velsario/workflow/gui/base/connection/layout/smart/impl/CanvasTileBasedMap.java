package net.velsario.workflow.gui.base.connection.layout.smart.impl;

import java.util.ArrayList;
import java.util.List;

import net.velsario.workflow.gui.base.connection.layout.smart.pathfinder.TileBasedMap;

/**
 * The tile map of a canvas. A tile costs its base cost plus the costs the sprites on it report.
 */
public class CanvasTileBasedMap implements TileBasedMap {

    /**
     * Base costs indexed [x][y]; every tile starts at TileCosts.EMPTY_TILE_COST.
     */
    public float[][] mapTiles;

    private boolean[][] visitedTiles;
    private List<TileBasedSprite> sprites = new ArrayList<TileBasedSprite>();
    private int columns;
    private int rows;

    public CanvasTileBasedMap(int columns, int rows) {
        resize(columns, rows);
    }

    /**
     * Starts the map anew at the given size. The sprites stay.
     */
    public void resize(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
        mapTiles = new float[columns][rows];
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                mapTiles[x][y] = TileCosts.EMPTY_TILE_COST;
            }
        }
        visitedTiles = new boolean[columns][rows];
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }

    public float getTileCost(int x, int y) {
        float cost = mapTiles[x][y];
        for (TileBasedSprite sprite : sprites) {
            cost += sprite.getTileCost(x, y);
        }
        return cost;
    }

    public void addTileBasedSprite(TileBasedSprite sprite) {
        sprites.add(sprite);
    }

    public void removeTileBasedSprite(TileBasedSprite sprite) {
        sprites.remove(sprite);
        sprite.spriteRemoved();
    }

    public void markVisited(int x, int y) {
        visitedTiles[x][y] = true;
    }

    public boolean visited(int x, int y) {
        return visitedTiles[x][y];
    }

    public void clearVisited() {
        visitedTiles = new boolean[columns][rows];
    }
}
