package net.velsario.workflow.gui.base.connection.layout.smart.impl;

import net.velsario.workflow.gui.base.connection.layout.smart.pathfinder.Mover;

/**
 * The blob that we're going to pathfind with
 *
 */
public class PathFindingMover implements Mover {

    // the current direction of the blob
    private int direction;
}
