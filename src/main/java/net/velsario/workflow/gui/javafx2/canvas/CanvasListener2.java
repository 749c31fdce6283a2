/*
 * Callback contract for observers of a workflow canvas: canvas resizes, nodes added or removed,
 * layout changes and workflow changes.
 */
package net.velsario.workflow.gui.javafx2.canvas;

import javafx.scene.Node;

import net.velsario.workflow.model.Workflow;

public interface CanvasListener2
{
    
    public void canvasResized();

    public void nodeAdded(Node node);

    public void nodeRemoved(Node node);

    public void layoutChanged();

    public void workflowChanged(Workflow workflow);
    
    
}
