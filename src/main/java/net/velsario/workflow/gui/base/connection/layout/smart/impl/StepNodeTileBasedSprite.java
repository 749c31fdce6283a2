/*
 * Step-node obstacle: a rectangle, meant to be 5 by 5, whose tiles take their costs from a fixed
 * table instead of one shared cost. Moves convert canvas pixels to tiles as in the parent, and
 * updates throw a SystemException.
 */
package net.velsario.workflow.gui.base.connection.layout.smart.impl;

import java.util.logging.Logger;

import net.velsario.workflow.gui.base.canvas.CanvasNodeEvent;
import net.velsario.workflow.gui.base.connection.layout.smart.pathfinder.TileBasedMap;
import net.velsario.workflow.model.SystemException;

public class StepNodeTileBasedSprite extends RectangularTileBasedSprite {    
    
	public static final Logger logger = Logger.getLogger(StepNodeTileBasedSprite.class.getName());
	
    /**
     * Indexed [row][column], that is [y][x]. The values match TileCosts constants: 1 connector, 10
     * step, 15 label, 40 icon.
     */
    private float stepNodeTileCosts5x5[][] = {
        {10,10,1,10,10},
        {10,40,40,40,10},
        {1,40,40,40,1},
        {15,15,15,15,15},
        {10,10,1,10,10}};

    public StepNodeTileBasedSprite(TileBasedMap map, int absoluteX, int absoluteY, int width, int height) {
        // The -1 cost passed up is never read, because getTileCost here uses the table.
        super(map, absoluteX, absoluteY, width, height, -1);
        // Other sizes are only logged and the sprite is still built.
        if ((width != 5 || height != 5)) {
        	logger.warning("Currently only 5x5 StepNode TileBasedSprites are configured! Please add Cost info for different dimensions!");
        }
    }

    public float getTileCost(int x, int y) {
        if (x >= absoluteX && x < (absoluteX + width) && y >= absoluteY && y < (absoluteY + height)) {
            int localX  = x - absoluteX;
            int localY = y - absoluteY;
            // E.g. origin (7,5) and tile (9,5) give local (2,0), which is row 0, column 2, cost 1.
            return stepNodeTileCosts5x5[localY][localX];
        }
        return 0;
    }

    public void canvasNodeMoved(float x, float y) {
        // convert canvas coordinates to tile coordinates
        int newAbsoluteX = (int) (x / 14f);
        int newAbsoluteY = (int) (y / 14f);
        moveTo(newAbsoluteX, newAbsoluteY);
    }
    
    public void canvasNodeUpdated(CanvasNodeEvent event) {
        throw new SystemException("Not implemented!");
    }
}
