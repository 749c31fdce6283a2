/*
 * List cell that shows a plugin as its label with a 30-pixel icon, enlarges that graphic while
 * hovered, and on a mouse press loads the plugin into the scene's StepDropper so it can be dragged
 * onto the canvas. Because cells are reused, updateItem removes the previous item's hover
 * listener, then either rebuilds the graphic and handlers or clears them for an empty slot. The
 * "empty" and "last" style classes are kept in step with the cell's state and position. All cells
 * share one StepDropper reference.
 */
package net.velsario.workflow.gui.javafx2;

import java.util.logging.Logger;

import javafx.animation.Interpolator;
import javafx.animation.ScaleTransition;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.util.Duration;

import net.velsario.workflow.model.Plugin;

public class PluginCell extends ListCell<Plugin> {
    private final static Logger logger = Logger.getLogger(PluginCell.class.getName());
    /**
     * Looked up by id from the scene on the first press that passes the focus check, then reused
     * by every cell.
     */
    private static StepDropper stepDropper = null;
    /**
     * The hover listener of the current item, removed when the cell is updated again.
     */
    private ChangeListener<Boolean> hoverListener;

    /**
     * The asset is named after the plugin, e.g. a plugin named "Resize" maps to "Resize.png".
     */
    public static Image getIcon(final String pluginName) {
        Image pluginIcon = AssetLibrary.getImage(pluginName + ".png");
        return pluginIcon;
    }

    /**
     * Starts with the "Null" icon, swaps in the plugin's own, and goes back to "Null" if loading
     * fails. An image still loading (progress below 1.0) gets an error listener so a later failure
     * is caught; an image already finished is checked for an error at once.
     */
    public static ImageView buildIconView(final String pluginName) {
        final ImageView imageView = new ImageView(PluginCell.getIcon("Null"));
        imageView.setFitHeight(30);
        imageView.setFitWidth(30);
        Image pluginIcon = PluginCell.getIcon(pluginName);
        imageView.setImage(pluginIcon);
        if (pluginIcon.getProgress() != 1.0) {
            pluginIcon.errorProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue value, Boolean oldValue, Boolean newValue) {
                    if (newValue) {
                        imageView.setImage(PluginCell.getIcon("Null"));
                    }
                }
            });
        } else if (pluginIcon.isError()) {
            imageView.setImage(PluginCell.getIcon("Null"));
        }
        return imageView;
    }

    public PluginCell() {
        this.getStyleClass().add("plugin");
        // Lets the cell grow to whatever width the list gives it.
        setMaxWidth(Integer.MAX_VALUE);
    }

    @Override
    protected void updateItem(final Plugin plugin, final boolean empty) {
        super.updateItem(plugin, empty);
        // The hover listener of the cell's last plugin goes in either case.
        if (hoverListener != null) {
            hoverProperty().removeListener(hoverListener);
        }
        // Empty cells carry no plugin, so only the last branch runs for them.
        if (!empty) {
            final ImageView pluginIcon = PluginCell.buildIconView(plugin.getName());
            // The label text is the plugin label in the bundle's locale, with the icon as the
            // label's graphic.
            setGraphic(new Label(plugin.getLabel().get(VelsarioResourceBundle.getBundle().getLocale()), pluginIcon));
            onMousePressedProperty().set(new EventHandler<MouseEvent>() {
                @Override
                public void handle(final MouseEvent me) {
                    // Presses while the window lacks focus are ignored.
                    if (!getScene().getWindow().isFocused()) {
                        return;
                    }
                    if (PluginCell.stepDropper == null) {
                        PluginCell.stepDropper = (StepDropper) getScene().lookup("#" + StepDropper.SELECTOR);
                    }
                    // A step the dropper already holds is left in place, so only one plugin is
                    // carried at a time.
                    if (!PluginCell.stepDropper.isLoaded()) {
                        PluginCell.stepDropper.loadFromPlugin(plugin);
                    }
                }
            });
            // One transition per item serves both directions; stopping it before changing the
            // target lets a hover change mid-animation continue from the current scale.
            final ScaleTransition scaleTransition = new ScaleTransition(Duration.millis(100), getGraphic());
            scaleTransition.setInterpolator(Interpolator.EASE_IN);
            // Kept in the field so the next updateItem can remove it; otherwise a reused cell
            // would stack a listener for every plugin it has held.
            hoverListener = new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue value, Boolean oldValue, Boolean newValue) {
                    if (newValue) {
                        scaleTransition.stop();
                        scaleTransition.setToX(1.2);
                        scaleTransition.setToY(1.2);
                        scaleTransition.play();
                    } else {
                        scaleTransition.stop();
                        scaleTransition.setToX(1);
                        scaleTransition.setToY(1);
                        scaleTransition.play();
                    }
                }
            };
            hoverProperty().addListener(hoverListener);
            // The tooltip shows the plugin name with ".pm" appended.
            setTooltip(new Tooltip(plugin.getName()+".pm"));
            // No need to re-add styles if they were already there
            if (getStyleClass().contains("empty")) {
                getStyleClass().remove("empty");
            }
            // The cell counts as last when its index is the final item, e.g. index 4 of 5 items;
            // the class is added or removed to match, since a reused cell can change position.
            boolean isLastEntry = this.getIndex() == getListView().getItems().size() - 1;
            if (isLastEntry && !getStyleClass().contains("last")) {
                this.getStyleClass().add("last");
            }
            if (!isLastEntry && getStyleClass().contains("last")) {
                getStyleClass().remove("last");
            }
        } else {
            // A reused cell that turns empty drops the graphic and handlers of its last plugin.
            setGraphic(null);
            onMousePressedProperty().set(null);
            setTooltip(null);
            if (!getStyleClass().contains("empty")) {
                getStyleClass().add("empty");
            }
        }
    }
}
