/*
 * A node that takes node listeners, joins a canvas and can be removed.
 */
package net.velsario.workflow.gui.base.canvas;

public interface CanvasNode {

    void addCanvasNodeListener(CanvasNodeListener listener);
    
    void remove();
    
    void removeView();
    
    void addTo(Canvas canvas);
}
