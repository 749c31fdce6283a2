package net.velsario.workflow.gui.javafx2;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.MenuItem;

/**
 * A menu item of the editor's context menus.
 */
public class FixedMenuItem extends MenuItem {

    public FixedMenuItem(String text) {
        super(text);
    }

    public void setFixedOnAction(EventHandler<ActionEvent> handler) {
        setOnAction(handler);
    }
}
