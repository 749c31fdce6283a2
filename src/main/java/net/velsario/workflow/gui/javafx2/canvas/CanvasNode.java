/*
 * Selection contract for canvas items: select, deselect and query the selected state.
 */
package net.velsario.workflow.gui.javafx2.canvas;

public interface CanvasNode
{
    
    public void deselect();
    
    public boolean isSelected();
    
    public void select();
    
}
