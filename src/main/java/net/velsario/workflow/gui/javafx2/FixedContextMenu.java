package net.velsario.workflow.gui.javafx2;

import javafx.scene.control.ContextMenu;

/**
 * A context menu of FixedMenuItems.
 */
public class FixedContextMenu extends ContextMenu {

    public FixedContextMenu(FixedMenuItem... items) {
        super(items);
    }
}
