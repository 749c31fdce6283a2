/*
 * Shows a CanvasTileBasedMap as a grid of faded, disabled rectangles, one per tile, coloured by
 * tile cost. The constructor builds the grid once from the map's column and row counts. update()
 * must then be called to colour it, and it reads the map's current counts, so it expects them to
 * be unchanged since construction.
 */
package net.velsario.workflow.gui.javafx2.canvas.connection;

import java.util.logging.Logger;

import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import net.velsario.workflow.gui.base.connection.layout.smart.impl.CanvasTileBasedMap;

public class TileBasedMapNode extends Region
{
	private static final Logger	logger	= Logger.getLogger(TileBasedMapNode.class.getName());

	private Rectangle[][]		rectangleMap;
	private CanvasTileBasedMap	map;

	public TileBasedMapNode(CanvasTileBasedMap map, float tileSize)
	{
		setDisable(true);
		setOpacity(.3);
		this.rectangleMap = new Rectangle[map.getColumns()][map.getRows()];
		this.map = map;

		for (int c = 0; c < map.getColumns(); c++)
		{
			for (int r = 0; r < map.getRows(); r++)
			{
				// Tile (c, r) sits at c*tileSize, r*tileSize and is 2 units smaller than the tile,
				// which leaves a gap; e.g. tileSize 10 puts tile (2,3) at (20,30), sized 8x8.
				rectangleMap[c][r] = new Rectangle(c * tileSize, r * tileSize, tileSize - 2, tileSize - 2);
				getChildren().add(rectangleMap[c][r]);
			}
		}
	}

	public void update()
	{
		for (int c = 0; c < map.getColumns(); c++)
		{
			for (int r = 0; r < map.getRows(); r++)
			{
				// Costs are compared exactly as doubles, and any cost not listed below falls
				// through to black.
				double cost = map.getTileCost(c, r);
				Color costColor;
				if (cost == 1)
				{
					costColor = Color.YELLOW;
				}
				else if (cost == 11)
				{
					costColor = Color.ORANGE;
				}
				else if (cost == 6)
				{
					costColor = Color.RED;
				}
				else if (cost == 16)
				{
					costColor = Color.PURPLE;
				}
				else if (cost == 41)
				{
					costColor = Color.BLUE;
				}
				else if (cost == 6)
				{
					costColor = Color.GREEN;
				}
				else
				{
					costColor = Color.BLACK;
				}
				rectangleMap[c][r].setFill(costColor);
			}
		}
	}
}
