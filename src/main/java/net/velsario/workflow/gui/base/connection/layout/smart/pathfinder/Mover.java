package net.velsario.workflow.gui.base.connection.layout.smart.pathfinder;

/**
 * The object a path is searched for. It is handed through to the heuristic.
 */
public interface Mover {
}
