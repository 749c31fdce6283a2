/*
 * Interactive Swing demo of the A* path finder on a 20 by 15 tile map with two rectangular
 * obstacles. A mouse press picks the start tile. Each mouse move onto a new tile clears the map's
 * visited marks and searches a fresh path from the start to the hovered tile. paint draws every
 * tile into an off-screen buffer: a base colour from its cost, a gray inset if visited, an orange
 * inset if on the path, and four numbers from the finder's node for that tile. The start marker is
 * drawn last.
 */
package net.velsario.workflow.gui.base.connection.layout.smart.impl;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

import net.velsario.workflow.gui.base.connection.layout.smart.pathfinder.AStarHeuristic;
import net.velsario.workflow.gui.base.connection.layout.smart.pathfinder.AStarPathFinder;
import net.velsario.workflow.gui.base.connection.layout.smart.pathfinder.PathFinder;
import net.velsario.workflow.gui.base.connection.layout.smart.pathfinder.TileBasedPath;
import net.velsario.workflow.gui.base.connection.layout.smart.pathfinder.heuristics.ManhattanHeuristic;

/**
 * A simple test to demonstrate the path finding in action. Click a tile to
 * select the start, then move the mouse to find a path to the hovered tile.
 */
public class PathTest extends JFrame {

    private CanvasTileBasedMap map;
    private PathFinder finder;
    private TileBasedPath path;
    private Image[] tiles = new Image[11];
    private Image buffer;
    /**
     * -1 means no start tile is picked yet, and handleMouseMoved searches nothing until a press
     * sets it.
     */
    private int selectedx = -1;
    private int selectedy = -1;
    /**
     * Last tile searched to, so moving within one tile does not rerun the search.
     */
    private int lastFindX = -1;
    private int lastFindY = -1;
    /**
     * TILE_SIZE times MAP_COLUMNS and MAP_ROWS gives 800 by 600 pixels, the size of both the frame
     * and the buffer.
     */
    private static final int TILE_SIZE = 40;
    private static final int MAP_COLUMNS = 20;
    private static final int MAP_ROWS = 15;
    /**
     * Inset for the visited and path overlays, so a 40-pixel tile shows a 32-pixel inner square.
     */
    private static final int TILE_MARGIN = 4;
        
    public PathTest() {
        super("Path Finding Example");
        super.setBackground(Color.WHITE);

        // A failed image load is only printed to stderr; the demo still builds the map and shows
        // the frame.
        try {
            tiles[10] = ImageIO.read(getResource("res/trees.png"));
            tiles[1] = ImageIO.read(getResource("res/grass.png"));
        } catch (IOException e) {
            System.err.println("Failed to load resources: " + e.getMessage());
        }

        map = new CanvasTileBasedMap(MAP_COLUMNS, MAP_ROWS);

        AStarHeuristic heuristic = new ManhattanHeuristic(2f);
        finder = new AStarPathFinder(map, 500, false, heuristic);

        // Each sprite is a 5 by 5 block with cost 10, one at tile (0,0) and one at (7,5).
        map.addTileBasedSprite(new RectangularTileBasedSprite(map, 0, 0, 5, 5, 10));
        map.addTileBasedSprite(new RectangularTileBasedSprite(map, 7, 5, 5, 5, 10));

        addMouseListener(new MouseAdapter() {

            public void mousePressed(java.awt.event.MouseEvent e) {
                handleMousePressed(e.getX(), e.getY());
            }
        });
        addMouseMotionListener(new MouseMotionListener() {

            public void mouseDragged(MouseEvent e) {
                // ignore
            }

            public void mouseMoved(MouseEvent e) {
                handleMouseMoved(e.getX(), e.getY());
            }
        });

        addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent e) {
                // Closing the window ends the whole JVM.
                System.exit(0);
            }
        });

        setSize(800, 600);
        setResizable(false);
        setVisible(true);
    }

    private InputStream getResource(String ref) throws IOException {
        // Looks on the classpath first, then falls back to a path relative to the working
        // directory. A missing file throws from FileInputStream and ends in the constructor's
        // catch.
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(ref);
        if (in != null) {
            return in;
        }

        return new FileInputStream(ref);
    }

    /**
     * Handle the mouse moved to the given screen location
     * 
     * @param x
     *            The x coordinate of the mouse
     * @param y
     *            The y coordinate of the mouse
     */
    private void handleMouseMoved(int x, int y) {
        // Pixels map to tiles by integer division, e.g. x=125 gives column 3 (125/40).
        x /= TILE_SIZE;
        y /= TILE_SIZE;
        if ((x < 0) || (y < 0) || (x >= map.getColumns()) || (y >= map.getRows())) {
            return;
        }

        if (selectedx != -1) {
            if ((lastFindX != x) || (lastFindY != y)) {
                lastFindX = x;
                lastFindY = y;

                // Clearing first leaves only this search's visited tiles for paint to shade.
                map.clearVisited();
                path = finder.findPath(new PathFindingMover(), selectedx, selectedy, x, y);
                repaint(0);
            }
        }

    }

    /**
     * Handle the mouse pressed on the given map location
     * 
     * @param x
     *            The x coordinate of the mouse press
     * @param y
     *            The y coordinate of the mouse press
     */
    private void handleMousePressed(int x, int y) {
        x /= TILE_SIZE;
        y /= TILE_SIZE;

        if ((x < 0) || (y < 0) || (x >= map.getColumns()) || (y >= map.getRows()))
            return;

        selectedx = x;
        selectedy = y;
        // Forgetting the last target forces a new search on the next move, even if the pointer
        // stays on the same tile.
        lastFindX = -1;
        repaint(0);

    }    
    
    

    public void paint(Graphics graphics) {
        if (buffer == null) {
            // Created once and reused by every later paint.
            buffer = new BufferedImage(TILE_SIZE * MAP_COLUMNS, TILE_SIZE * MAP_ROWS, BufferedImage.TYPE_INT_ARGB);
        }

        Graphics g = buffer.getGraphics();
        g.clearRect(0, 0, 800, 600);

        for (int x = 0; x < map.getColumns(); x++) {
            for (int y = 0; y < map.getRows(); y++) {

                // The cost is cast to int to match the int case labels. A cost of 11 paints
                // yellow, and EMPTY_TILE_COST or any other cost paints white.
                switch ((int) map.getTileCost(x, y)) {                    
                    case TileCosts.EMPTY_TILE_COST:
                        g.setColor(Color.WHITE);
                        break;
                    case 11:
                        g.setColor(Color.YELLOW);
                        break;                       
                    default:
                        g.setColor(Color.WHITE);
                }

                // One pixel short on each side leaves a thin gap between tiles that shows as a
                // grid.
                g.fillRect(x * TILE_SIZE, y * TILE_SIZE, TILE_SIZE - 1, TILE_SIZE - 1);

                if (map.visited(x, y)) {
                    g.setColor(Color.LIGHT_GRAY);
                    g.fillRect(x * TILE_SIZE + TILE_MARGIN, y * TILE_SIZE + TILE_MARGIN, TILE_SIZE - 2 * TILE_MARGIN, TILE_SIZE - 2 * TILE_MARGIN);
                }
                // Drawn after the visited inset, so orange covers gray on path tiles.
                if ((path != null) && path.contains(x, y)) {
                    g.setColor(Color.orange);
                    g.fillRect(x * TILE_SIZE + TILE_MARGIN, y * TILE_SIZE + TILE_MARGIN, TILE_SIZE - 2 * TILE_MARGIN, TILE_SIZE - 2 * TILE_MARGIN);
                }
                // Reads the finder's node grid, which only an AStarPathFinder has, to print its
                // values for this tile.
                AStarPathFinder.Node node = ((AStarPathFinder) finder).nodes[x][y];

                map.getTileCost(x, y);
                float nodeCost = node.getCost();
                float heuristic = node.getHeuristic();
                float direction = node.getDirection();
                float directionCost = node.getDirectionCost();



                g.setColor(Color.BLACK);
                g.setFont(new Font("Arial", Font.PLAIN, 10));

                // The four lines sit 9 pixels apart, from y+8 to y+35, to fit inside the 40-pixel
                // tile.
                g.drawString(Float.toString(nodeCost), x * TILE_SIZE + 2, y * TILE_SIZE + 8);
                g.drawString(Float.toString(heuristic), x * TILE_SIZE + 2, y * TILE_SIZE + 17);
                g.drawString(Float.toString(direction), x * TILE_SIZE + 2, y * TILE_SIZE + 26);
                g.drawString(Float.toString(directionCost), x * TILE_SIZE + 2, y * TILE_SIZE + 35);

            }
        }

        // Start marker: nested gray and white outlines at the tile's top-left corner, offset by up
        // to 2 pixels.
        if (selectedx != -1) {
            g.setColor(Color.gray);
            g.drawRect(selectedx * TILE_SIZE, selectedy * TILE_SIZE, TILE_SIZE - 25, TILE_SIZE - 25);
            g.drawRect(selectedx * TILE_SIZE - 2, selectedy * TILE_SIZE - 2, TILE_SIZE - 21, TILE_SIZE - 21);
            g.setColor(Color.white);
            g.drawRect(selectedx * TILE_SIZE - 1, selectedy * TILE_SIZE - 1, TILE_SIZE - 23, TILE_SIZE - 23);
        }

        // Copying the finished buffer in one draw keeps a half-painted frame from showing.
        graphics.drawImage(buffer, 0, 0, null);
    }

    public static void main(String[] argv) {
        new PathTest();
    }
}
