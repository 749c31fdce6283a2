/*
 * Keeps the list of currently selected canvas items. It calls select on an item when it enters the
 * list and deselect when it leaves, so the list and each item's own selected state stay in step.
 */
package net.velsario.workflow.gui.javafx2.canvas;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class Selection
{
    private List<CanvasNode> selectables;
    private static final Logger logger = Logger.getLogger(Selection.class.getName());
    private WorkflowCanvas canvas;

    public Selection(WorkflowCanvas canvas)
    {
        this.canvas = canvas;
        selectables = new ArrayList<CanvasNode>();
    }

    protected void add(CanvasNode selectable)
    {
        // Duplicates are ignored, so an item is selected and logged at most once.
        if(!selectables.contains(selectable))
        {
            selectables.add(selectable);
            selectable.select();
    
            logger.fine("Selectable added to selection: " + selectable + ". Current selection has: " + selectables.size() + " objects!");
        }
    }

    private boolean dragging = false;
    public void clear()
    {
        // Every item is deselected before the list is emptied; otherwise the items would keep
        // their selected state.
        for(CanvasNode selectable : selectables)
        {
            selectable.deselect();
        }
        selectables.clear();
    }

    public List<CanvasNode> getSelectables()
    {
        // Returns the field itself. Adding or removing through it bypasses select and deselect.
        return selectables;
    }

    protected void remove(CanvasNode selectable)
    {
        if(selectables.contains(selectable))
        {
            selectables.remove(selectable);
            selectable.deselect();
            logger.fine("Selectable removed from selection: " + selectable + ". Current selection has: " + selectables.size() + " objects!");
        }
    }    
}
