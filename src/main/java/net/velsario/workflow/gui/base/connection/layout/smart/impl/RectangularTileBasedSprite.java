/*
 * Tile-map obstacle shaped as an axis-aligned rectangle that gives one cost to each of its tiles
 * and 0 outside. Canvas moves shift its origin in tiles while its size stays fixed, and updates
 * throw a SystemException.
 */
package net.velsario.workflow.gui.base.connection.layout.smart.impl;

import net.velsario.workflow.gui.base.canvas.CanvasNodeEvent;
import net.velsario.workflow.gui.base.connection.layout.smart.pathfinder.TileBasedMap;
import net.velsario.workflow.model.SystemException;

public class RectangularTileBasedSprite extends TileBasedSprite {

    //location
    protected int absoluteX;
    protected int absoluteY;
    //dimension
    protected int width;
    protected int height;
    //tile cost
    protected float spriteCost = 0;

    public RectangularTileBasedSprite(TileBasedMap map, int absoluteX, int absoluteY, int width, int height,
            float spriteCost) {
        super(map);
        this.absoluteX = absoluteX;
        this.absoluteY = absoluteY;
        this.width = width;
        this.height = height;
        this.spriteCost = spriteCost;
    }

    public float getTileCost(int x, int y) {
        // Bounds are half-open: with absoluteX 7 and width 5, columns 7 to 11 match and column 12
        // does not.
        if (x >= absoluteX && x < absoluteX + width && y >= absoluteY && y < absoluteY + height) {
            return spriteCost;
        }
        return 0;
    }

    /**
     * Only the origin changes; width, height and cost stay as constructed.
     */
    public void moveTo(int absoluteX, int absoluteY) {
        this.absoluteX = absoluteX;
        this.absoluteY = absoluteY;
    }

    public void canvasNodeMoved(float x, float y) {
        // Canvas coordinates are divided by the 14-pixel tile size and truncated. For example,
        // x=52 gives column 3.
        int newAbsoluteX = (int) (x / 14f);
        int newAbsoluteY = (int) (y / 14f);
        moveTo(newAbsoluteX, newAbsoluteY);
    }

    public void canvasNodeUpdated(CanvasNodeEvent event) {
        throw new SystemException("Not implemented!");
    }
}
