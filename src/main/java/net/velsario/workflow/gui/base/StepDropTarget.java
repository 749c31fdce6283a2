package net.velsario.workflow.gui.base;

import net.velsario.workflow.model.step.Step;

/**
 * The coordinates given to dropStep are a preferred location for the dropped step.
 */
public interface StepDropTarget {

    /**
	 * Drops a step specified by some way to the given coordinates.
	 *
	 * @param step the step to be dropped.
	 * @param x the x coordinate of the preferred location.
	 * @param y the y coordinate of the preferred location.
	 */
    void dropStep(Step step, int x, int y);

}
