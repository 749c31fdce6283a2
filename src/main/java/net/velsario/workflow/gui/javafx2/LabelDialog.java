/*
 * Lets the user edit, per locale, the label and description of the workflow in the editor's
 * current work session. The work-session listener keeps the workflow field up to date. The locale
 * box drives a commit-then-load cycle: on each locale change the fields are written into the old
 * locale's entries, then refilled from the new locale's. OK commits the selected locale and hides;
 * Cancel only hides, so edits already committed by a locale switch stay in the model. Every commit
 * and load does nothing until a workflow has been seen.
 */
package net.velsario.workflow.gui.javafx2;

import java.util.Locale;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import make.util.LocalizedString;

import net.velsario.workflow.model.Workflow;

public class LabelDialog extends Dialog {
  private static final Logger   logger = Logger.getLogger(LabelDialog.class.getName());
  /**
   * Set only by the work-session listener, so it is null until a non-null session arrives.
   */
  private Workflow workflow;
  private LocaleComboBox localeChoiceBox;
  private TextField labelTextBox;
  private TextArea descriptionTextArea;

  public LabelDialog(final WorkflowEditor workflowEditor) {
    super();
    setId("label-dialog");
    setTitle(new Label(VelsarioResourceBundle.getBundle().getString("title.workflowEditor")));
    workflowEditor.workSessionProperty().addListener(new ChangeListener<WorkflowEditor.WorkSession>() {
      @Override
      public void changed(ObservableValue observableValue, WorkflowEditor.WorkSession oldValue, WorkflowEditor.WorkSession newValue){
        // A cleared session is ignored, so the dialog keeps editing the previous workflow.
        if (newValue != null) {
          workflow = newValue.getWorkflow();
          logger.finest("New workflow detected: " + newValue.getWorkflow());
        }
      }
    });

    // Column 0 holds the right-aligned captions and column 1 the inputs, on rows 1 to 3 for
    // language, label and description.
    GridPane contents = new GridPane();
    contents.getStyleClass().add("grid-pane");
    final Label languageLabel = new Label(VelsarioResourceBundle.getBundle().getString("Language"));
    GridPane.setHalignment(languageLabel, HPos.RIGHT);
    contents.add(languageLabel, 0, 1);
    // The combo box selects the bundle's locale in its own constructor, before the listener below
    // is attached, so that first selection loads nothing here; show() does the initial load
    // instead.
    localeChoiceBox = new LocaleComboBox(workflowEditor.getEnvironment().getSupportedLocales());
    localeChoiceBox.setPrefWidth(250);
    localeChoiceBox.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Locale>() {
      @Override
      public void changed(ObservableValue value, Locale oldValue, Locale newValue) {
        // first, copy the data from the components into the previous locale
        if (oldValue != null) {
          // Committing must come first because populateModelData overwrites both fields; in the
          // other order the edits made for the old locale would be lost.
          commitToModel(oldValue);
        }
        // then, load the data from the new locale
        populateModelData(newValue);
      }
    });
    final Label nameLabel = new Label(VelsarioResourceBundle.getBundle().getString("label.label"));
    GridPane.setHalignment(nameLabel, HPos.RIGHT);
    labelTextBox = new TextField();
    final Label descriptionLabel = new Label(VelsarioResourceBundle.getBundle().getString("label.description"));
    GridPane.setHalignment(descriptionLabel, HPos.RIGHT);
    contents.add(descriptionLabel, 0, 3);
    descriptionTextArea = new TextArea();
    descriptionTextArea.setPrefHeight(100);
    descriptionTextArea.setPrefWidth(250);
    contents.add(nameLabel, 0, 2);
    contents.add(localeChoiceBox, 1, 1);
    contents.add(labelTextBox, 1, 2);
    contents.add(descriptionTextArea, 1, 3);
    setContent(contents);

    final Button cancelButton = new Button(VelsarioResourceBundle.getBundle().getString("gui.cancel"));
    cancelButton.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(final ActionEvent event) {
        hide();
      }
    });
    final Button okButton = new Button(VelsarioResourceBundle.getBundle().getString("gui.ok"));
    okButton.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {
        // copy the data from the screen into the model
        commitToModel(localeChoiceBox.getLocale());
        hide();
      }
    });
    addControlButton(cancelButton);
    addControlButton(okButton);
  }

  // What we now get from the screen, should go to the model
  private void commitLabel(Locale locale) {
    // The default locale is stored under a null key, the same mapping populateModelData reads
    // with. Text is trimmed and a missing entry counts as "", so unchanged text writes nothing and
    // a cleared field removes the locale's entry. Example: with no label yet and "  Review "
    // typed, the trimmed "Review" differs from "", so a new LocalizedString is created; with an
    // empty field the early return fires and no empty label is created.
    Locale currentLocale = locale.equals(VelsarioResourceBundle.VELSARIO_DEFAULT_LOCALE) ? null : locale;
    String newLabelValue = labelTextBox.getText() == null ? "" : labelTextBox.getText().trim();
    LocalizedString currentLabel = workflow.getLabel();
    String currentLabelValue = (currentLabel == null || currentLabel.getStrict(currentLocale) == null) ? "" : currentLabel.getStrict(currentLocale);
    if (newLabelValue.equals(currentLabelValue)) {
      return; // nothing to do here
    }
    // Reached only with a non-empty value, because an empty one equals the "" that stands for a
    // missing label and returns above.
    if (currentLabel == null) {
      workflow.setLabel(new LocalizedString(currentLocale, newLabelValue));
    } else if (newLabelValue.equals("")) {
      // The workflow takes whatever remove returns, so the locale's entry goes away instead of
      // holding an empty string.
      workflow.setLabel(currentLabel.remove(currentLocale));
    } else {
      workflow.setLabel(currentLabel.put(currentLocale, newLabelValue));
    }
  }

  /**
   * Same steps as commitLabel, applied to the description area and the workflow's description.
   */
  private void commitDescription(Locale locale) {
    Locale currentLocale = locale.equals(VelsarioResourceBundle.VELSARIO_DEFAULT_LOCALE) ? null : locale;
    String newDescriptionValue = descriptionTextArea.getText() == null ? "" : descriptionTextArea.getText().trim();
    LocalizedString currentDescription = workflow.getDescription();
    String currentDescriptionValue = (currentDescription == null || currentDescription.getStrict(currentLocale) == null) ? "" : currentDescription.getStrict(currentLocale);
    if (newDescriptionValue.equals(currentDescriptionValue)) {
      return; // nothing to do here
    }
    if (currentDescription == null) {
      workflow.setDescription(new LocalizedString(currentLocale, newDescriptionValue));
    } else if (newDescriptionValue.equals("")) {
      workflow.setDescription(currentDescription.remove(currentLocale));
    } else {
      workflow.setDescription(currentDescription.put(currentLocale, newDescriptionValue));
    }
  }

  /**
   * Called with the locale whose text is on screen: the previous selection on a locale change, the
   * current one on OK.
   */
  private void commitToModel(Locale locale) {
    if (workflow == null) {
      return; // nothing we can do
    }
    commitLabel(locale);
    commitDescription(locale);
  }

  // We've just switched languages, so we need to populate the data for the new language
  private void populateModelData (Locale locale) {
    if (workflow == null) {
      return;
    }
    // we always need to save the velsario default locale as "null".
    final Locale localizedStringLocale = locale.equals(VelsarioResourceBundle.VELSARIO_DEFAULT_LOCALE) ? null :locale;

    // A missing LocalizedString or no entry for this locale clears the field; commitLabel reads a
    // null text as "". Stored text is shown trimmed, matching how commits store it.
    if (workflow.getLabel() == null || workflow.getLabel().getStrict(localizedStringLocale) == null) {
      labelTextBox.setText(null);
    } else {
      labelTextBox.setText(workflow.getLabel().getStrict(localizedStringLocale).trim());
    }
    if (workflow.getDescription() == null || workflow.getDescription().getStrict(localizedStringLocale) == null) {
      descriptionTextArea.setText(null);
    } else {
      descriptionTextArea.setText(workflow.getDescription().getStrict(localizedStringLocale).trim());
    }
  }

  @Override
  public void show() {
    // The locale listener only fires on changes, so without this load the fields would keep
    // whatever text they last held.
    super.show();
    // hackish way to set up the defaults for the window when show() is called.
    populateModelData(localeChoiceBox.getLocale());
  }

}
