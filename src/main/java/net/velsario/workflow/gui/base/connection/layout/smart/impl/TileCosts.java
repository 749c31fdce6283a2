/*
 * Named cost values for path finding on the tile map.
 */
package net.velsario.workflow.gui.base.connection.layout.smart.impl;

/**
 * Tile costs used for path finding.
*/
public class TileCosts {

    public static final float TURN_PENALTY_COST = 15;
    /**
     * Int constants can serve as switch case labels, as PathTest does with EMPTY_TILE_COST.
     */
    public static final int ZERO_TILE_COST = 0;
    public static final int EMPTY_TILE_COST = 1;
    public static final int CONNECTION_TILE_COST = 5;
    public static final int CONNECTOR_TILE_COST = 1; 
    public static final int STEP_TILE_COST = 10;
    public static final int STEP_LABEL_TILE_COST = 15;
    public static final int STEP_ICON_TILE_COST = 40;

    /**
     * Private, so this constant holder is never instantiated.
     */
    private TileCosts() {
    }
}
