/*
 * A JavaFX group the user can drag with the mouse. Each press records the pointer's scene position
 * and the node's translate offsets. Each drag then shifts the translate offsets by how far the
 * pointer moved since the last event.
 */
package net.velsario.workflow.gui.javafx2.canvas;

import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.Parent;
import javafx.scene.input.MouseEvent;

public class DraggableNode extends Parent{
    
    /**
     * Current translate offset. It is copied from the node on each press and accumulated during a
     * drag.
     */
    double x=0,y=0;
    double mousex = 0, mousey = 0;

    
    
    @Override
    public ObservableList getChildren() {
        return super.getChildren();
    }

    public DraggableNode() {

        onMousePressedProperty().set(new EventHandler<MouseEvent>() {


            @Override
            public void handle(MouseEvent event) {
                mousex = event.getSceneX();
                mousey = event.getSceneY();
                x = getTranslateX();
                y = getTranslateY();
            }
        });
        
        onMouseDraggedProperty().set(new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                // Adds only the pointer movement since the previous event. For example, a press at
                // scene x 100 with translateX 20, then a drag to 130, gives x 50.
                x += event.getSceneX() - mousex;
                y += event.getSceneY() - mousey;

                setTranslateX(x);
                setTranslateY(y);
                // Resets the reference point so the next drag event adds only its own increment.
                mousex = event.getSceneX();
                mousey = event.getSceneY();
            }
        });
    }
}
