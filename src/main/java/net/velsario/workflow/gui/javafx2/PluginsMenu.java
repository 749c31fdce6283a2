/*
 * Accordion that groups plugins into titled panes, one per tag filter, each holding a ListView of
 * PluginCell rows. setPlugins sorts the plugins by localized label, gets the filters from a
 * TagFilterManager, and selects each filter's matching plugins into its own pane; an empty or null
 * collection yields a single placeholder pane instead. The clip is refreshed on height changes so
 * the accordion paints only within its bounds.
 */
package net.velsario.workflow.gui.javafx2;

import java.text.Collator;
import java.util.Collection;
import java.util.Comparator;
import java.util.TreeSet;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.scene.control.Accordion;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TitledPane;
import javafx.scene.shape.Rectangle;
import javafx.util.Callback;

import make.util.LocalizedString;

import net.velsario.workflow.model.Plugin;
import net.velsario.workflow.model.util.tag.TagFilter;
import net.velsario.workflow.model.util.tag.TagFilterManager;

import org.apache.commons.collections.CollectionUtils;

public class PluginsMenu extends Accordion {

    private static final Logger logger  = Logger.getLogger(PluginsMenu.class.getName());

    public static final String ID = "plugins-menu";

    public PluginsMenu() {
        super();
        setId(ID);
        // Set the clipping in accordance with the panel height
        heightProperty().addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue value, Object oldValue, Object newValue) {
                setClip(new Rectangle(getWidth(), getHeight()));
            }
        });
    }

    public void setPlugins(Collection plugins) {
        if (plugins == null || plugins.isEmpty()) {
            // No plugins available: show a placeholder pane instead
            TitledPane defaultPane = new TitledPane("All", new Label("Missing plugins!"));
            getPanes().add(defaultPane);
            this.setExpandedPane(defaultPane);
        } else {
            // Sorting first gives every pane its plugins in label order, because select keeps the
            // iteration order of the sorted set.
            plugins = sortPlugins(plugins);
            TagFilterManager tagFilterManager = new TagFilterManager(plugins);
            for(Object tf : tagFilterManager.getTagFilters()) {
                TagFilter tagFilter = (TagFilter)tf;
                Collection taggedPlugins = CollectionUtils.select(plugins, tagFilter.getPredicate());
                final ListView<Plugin> pluginsList = new ListView<Plugin>(FXCollections.observableArrayList(taggedPlugins));
                pluginsList.getStyleClass().add("plugins-list-view");
                pluginsList.setCellFactory(new Callback<ListView<Plugin>, ListCell<Plugin>>() {
                    @Override
                    public ListCell<Plugin> call(final ListView<Plugin> list) {
                        PluginCell pluginCell = new PluginCell();
                        // Each cell is sized from the accordion's width at the moment the cell is
                        // created, less 25.
                        pluginCell.setPrefWidth(getWidth()-25);
                        return pluginCell;
                    }
                });
                TitledPane tagFilterPane = new TitledPane(tagFilter.getTag().getLabel().get(VelsarioResourceBundle.getBundle().getLocale()), pluginsList);
                getPanes().add(tagFilterPane);
            }
            // The first pane added is expanded; the rest start collapsed.
            TitledPane allPluginsPane = getPanes().get(0);
            allPluginsPane.setExpanded(true);
            this.setExpandedPane(allPluginsPane);
        }
    }

    private Collection sortPlugins(Collection plugins) {
        // A TreeSet drops entries the comparator calls equal, so plugins whose labels compare as 0
        // are kept once, and the first one added stays. Labels are read in the bundle's locale and
        // a missing label sorts first. Collator orders by language rules, e.g. "apple" before
        // "Banana", where String.compareTo would put "Banana" first.
        TreeSet sortedPlugins = new TreeSet(new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                Plugin plugin1 = (Plugin) o1;
                Plugin plugin2 = (Plugin) o2;
                LocalizedString label1 = plugin1.getLabel();
                LocalizedString label2 = plugin2.getLabel();
                String l1 = label1 == null ? null : label1.get(VelsarioResourceBundle.getBundle().getLocale());
                String l2 = label2 == null ? null : label2.get(VelsarioResourceBundle.getBundle().getLocale());
                return Comparator.nullsFirst(Collator.getInstance()).compare(l1, l2);
            }
        });
        sortedPlugins.addAll(plugins);
        return sortedPlugins;
    }
}
