package net.velsario.workflow.gui.base.connection.layout.smart.pathfinder;

import java.util.ArrayList;
import java.util.List;

/**
 * A path of tiles from the start to the target, each next to the one before.
 */
public class TileBasedPath {

    private List<PathStep> pathSteps = new ArrayList<PathStep>();

    public int getLength() {
        return pathSteps.size();
    }

    public PathStep getStep(int index) {
        return pathSteps.get(index);
    }

    public List<PathStep> getPathSteps() {
        return pathSteps;
    }

    public void appendStep(int x, int y) {
        pathSteps.add(new PathStep(x, y));
    }

    public void prependStep(int x, int y) {
        pathSteps.add(0, new PathStep(x, y));
    }

    public boolean contains(int x, int y) {
        for (PathStep pathStep : pathSteps) {
            if (pathStep.getX() == x && pathStep.getY() == y) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the start, the tiles where the path turns and the target, so the path becomes a chain
     * of straight segments.
     */
    public TileBasedPath getRelaxedPath() {
        TileBasedPath relaxedPath = new TileBasedPath();
        int last = pathSteps.size() - 1;
        for (int i = 0; i <= last; i++) {
            PathStep step = pathSteps.get(i);
            if (i == 0 || i == last || !isStraight(pathSteps.get(i - 1), step, pathSteps.get(i + 1))) {
                relaxedPath.appendStep(step.getX(), step.getY());
            }
        }
        return relaxedPath;
    }

    private static boolean isStraight(PathStep previous, PathStep step, PathStep next) {
        return step.getX() - previous.getX() == next.getX() - step.getX()
                && step.getY() - previous.getY() == next.getY() - step.getY();
    }
}
