package net.velsario.workflow.gui.base.connection.layout.smart.pathfinder;

/**
 * One tile of a path, given by its column and row.
 */
public class PathStep {

    private int x;
    private int y;

    public PathStep(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
