/*
 * Drop-down of the given locales that shows each one by its translated name and keeps the selected
 * locale in a field for getLocale(). The selection listener maps a cleared selection to the
 * default locale, and the constructor ends by selecting the bundle's current locale.
 */
package net.velsario.workflow.gui.javafx2;

import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

public class LocaleComboBox extends ComboBox {
  private static final Logger   logger = Logger.getLogger(LocaleComboBox.class.getName());

  private List<Locale> locales;
  /**
   * Updated by the selection listener; a null selection stores
   * VelsarioResourceBundle.VELSARIO_DEFAULT_LOCALE instead.
   */
  private Locale locale;

  public LocaleComboBox(final List<Locale> locales) {
    super();
    logger.config("Current Velsario Locale is: "+ VelsarioResourceBundle.getBundle().getLocale());
    this.locales = locales;
    this.setItems(FXCollections.<Locale>observableArrayList(locales));
    // One row per locale, so the whole list shows without scrolling.
    this.setVisibleRowCount(locales.size());
    this.setCellFactory(new Callback<ListView<Locale>, ListCell<Locale>>() {
      @Override public ListCell<Locale> call(ListView<Locale> list) {
        return new ListCell<Locale>() {
          @Override protected void updateItem(Locale item, boolean empty) {
            super.updateItem(item, empty);
            // Display text comes from the bundle key "gui.locale." plus the locale's toString,
            // e.g. a French locale reads key gui.locale.fr.
            setText(item == null ? "" : VelsarioResourceBundle.getBundle().getString("gui.locale." + item.toString()));
          }
        };
      }
    });
    // The button cell uses the same text, so the closed box matches its list.
    this.setButtonCell(new ListCell<Locale>() {
      @Override protected void updateItem(Locale item, boolean empty) {
        super.updateItem(item, empty);
        setText(item == null ? "" : VelsarioResourceBundle.getBundle().getString("gui.locale." + item.toString()));
      }
    });
    this.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Locale>() {
      @Override
      public void changed(ObservableValue value, Locale oldValue, Locale newValue) {
        if (newValue != null) {
          locale = newValue;
        } else {
          locale = VelsarioResourceBundle.VELSARIO_DEFAULT_LOCALE;
        }
      }
    });
    // Runs after the listener is attached, so the locale field is set from this selection.
    this.getSelectionModel().select(VelsarioResourceBundle.getBundle().getLocale()); // defaults to the current locale
  }

  public Locale getLocale() {
    return locale;
  }
}
