/*
 * Base for map obstacles that also listen to canvas node changes. Each subclass here gives a cost
 * for any absolute tile, and 0 where it does not cover it.
 */
package net.velsario.workflow.gui.base.connection.layout.smart.impl;

import net.velsario.workflow.gui.base.canvas.CanvasNodeListener;
import net.velsario.workflow.gui.base.connection.layout.smart.pathfinder.TileBasedMap;

public abstract class TileBasedSprite implements CanvasNodeListener {
   
    protected TileBasedMap map;
            
    public TileBasedSprite(TileBasedMap map) {
        this.map = map;
    }    

    public TileBasedMap getMap() {
        return map;
    }

    public abstract float getTileCost(int x, int y);
    
    /**
     * Removal hook; ConnectionNodeTileBasedSprite overrides it to reset its path tiles.
     */
    protected void spriteRemoved(){
        //defaults to no operation
    }    
}
