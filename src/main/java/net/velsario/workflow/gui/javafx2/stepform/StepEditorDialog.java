/*
 * Provides a modal editor for one workflow step: a localized label field with a locale selector
 * above a scrollable parameter form. The constructor builds the widgets and wires listeners once.
 * Each call to loadForm binds the dialog to a step and builds the form on a background task,
 * showing a loading screen meanwhile. On success the form is shown; on failure an error text is
 * shown instead. The label text box holds the text for the selected locale only, so it is written
 * back to the step whenever the locale changes and when OK is pressed.
 */
package net.velsario.workflow.gui.javafx2.stepform;

import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import make.util.LocalizedString;

import net.velsario.workflow.gui.javafx2.Dialog;
import net.velsario.workflow.gui.javafx2.VelsarioResourceBundle;
import net.velsario.workflow.gui.javafx2.LocaleComboBox;
import net.velsario.workflow.gui.javafx2.Utils;
import net.velsario.workflow.gui.javafx2.WorkflowEditor;
import net.velsario.workflow.model.SystemException;
import net.velsario.workflow.model.step.Step;

/**
 * One dialog can be reused for several steps, because loadForm replaces the step and the form each
 * time it is called.
 */
public class StepEditorDialog extends Dialog {

	private final static Logger logger = Logger.getLogger(StepEditorDialog.class.getName());

	public static final String ID = "step-editor-dialog";

	private List<Locale> locales;

	/**
	 * This is the step being edited. It stays null until loadForm runs, and commitLabel and
	 * resetLabel do nothing while it is null.
	 */
	private Step step;

	private VBox stepForm;
	private TextField labelTextBox;
	private LocaleComboBox localeChoiceBox;

	/**
	 * This pane holds either the loaded form or the error wrapper, and its content listener keeps
	 * its viewport sized to that content.
	 */
	private ScrollPane paramFormScrollView;
	private ProgressIndicator progressBar;
	private TextArea errorMessageTextArea;

	/**
	 * This screen is stacked over stepForm. Only one of the two is visible at a time, as bound in
	 * loadForm.
	 */
	private VBox loadingScreen;

	/**
	 * This is null until the load task succeeds, so pressing OK before then skips form validation
	 * and commit but still saves the label.
	 */
	private FXMLStepForm form;

	public StepEditorDialog(final WorkflowEditor workflowEditor) {

		setId(ID);
		setTitle(new Label(VelsarioResourceBundle.getBundle().getString("title.stepEditor")));
		layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {
			@Override
			public void changed(final ObservableValue value, final Bounds oldValue, final Bounds newValue) {
				// Layout bounds start empty. Centering waits until the dialog has a positive size,
				// so it is not placed using a zero width or height.
				if (newValue.getMaxX() > 0 && newValue.getMaxY() > 0) {
					positionAtCenter(newValue);
				}
			}
		});

		HBox topControls = new HBox();
		topControls.getStyleClass().add("step-label-bar");
		{
			Label nameLabel = new Label(VelsarioResourceBundle.getBundle().getString("label.label") + ":");
			nameLabel.getStyleClass().add("step-name-label");
			labelTextBox = new TextField();

			localeChoiceBox = new LocaleComboBox(workflowEditor.getEnvironment().getSupportedLocales());
			localeChoiceBox.setPrefWidth(200);

			// Switching locale first saves the text typed for the old locale, then shows the
			// stored text for the new one. The old value is null on the first selection, so
			// nothing is saved then.
			localeChoiceBox.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Locale>() {
				@Override
				public void changed(ObservableValue value, Locale oldValue, Locale newValue) {
					if (oldValue != null) {
						commitLabel(oldValue);
					}
					resetLabel(newValue);
				}
			});

			topControls.getChildren().add(nameLabel);
			topControls.getChildren().add(labelTextBox);
			topControls.getChildren().add(localeChoiceBox);
		}

		paramFormScrollView = new ScrollPane();

		sceneProperty().addListener(new InvalidationListener() {
			public void invalidated(final Observable scene) {
				if (scene != null) {
					// The scroll pane's maximum size follows the scene, minus room for the label
					// bar and buttons. For example, a scene 700 high and 600 wide gives a maximum
					// of 520 by 500.
					paramFormScrollView.maxHeightProperty().bind(getScene().heightProperty().add(-180));
					paramFormScrollView.maxWidthProperty().bind(getScene().widthProperty().add(-100));
				} else {
					paramFormScrollView.maxHeightProperty().unbind();
					paramFormScrollView.maxWidthProperty().unbind();
				}
			}
		});

		paramFormScrollView.setMinHeight(250);
		paramFormScrollView.setMinWidth(450);

		paramFormScrollView.contentProperty().addListener(new ChangeListener<Node>() {
			@Override
			public void changed(final ObservableValue observableValue, final Node oldValue, final Node newValue) {
				// The viewport binding must move with the content, or the pane would keep tracking
				// the size of a form it no longer shows.
				if (oldValue != null) {
					bindViewportBounds_Uninstall(oldValue);
				}
				if (newValue != null) {
					bindViewportBounds_Install(newValue);
				}
			}
		});

		stepForm = new VBox();
		stepForm.setSpacing(5);

		stepForm.getChildren().add(topControls);
		stepForm.getChildren().add(paramFormScrollView);

		progressBar = new ProgressIndicator();

		loadingScreen = new VBox();
		loadingScreen.getStyleClass().add("form-loading-screen");
		loadingScreen.getChildren().add(progressBar);
		loadingScreen.getChildren().add(new Label(VelsarioResourceBundle.getBundle().getString("gui.loadingStepParameters")));

		errorMessageTextArea = new TextArea();
		errorMessageTextArea.setEditable(false);
		errorMessageTextArea.setWrapText(true);
		errorMessageTextArea.setPrefHeight(250);
		errorMessageTextArea.setPrefWidth(450);

		// The stack pane overlays the form and the loading screen in the same area.
		StackPane contents = new StackPane();
		{
			contents.getChildren().add(stepForm);
			contents.getChildren().add(loadingScreen);
		}

		setContent(contents);

		Button cancelButton = new Button("Cancel");
		cancelButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(final ActionEvent event) {
				hide();
			}
		});

		Button okButton = new Button("OK");
		okButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(final ActionEvent event) {
				// The dialog stays open when validation fails. The label is saved before the form
				// so that both reach the step before hide.
				if (form == null || form.validate()) {
					commitLabel(localeChoiceBox.getLocale());
					final boolean isFormModified = form != null && form.commit();
					if (isFormModified) {
						/* hack to set a 'dirty' flag !!! */
						step.setLabel(step.getLabel());
					}
					hide();
				}
			}
		});
		addControlButton(cancelButton);
		addControlButton(okButton);

		setOnShown(new EventHandler() {
			@Override
			public void handle(final Event e) {
				labelTextBox.requestFocus();
			}
		});

	}

	/**
	 * The content must be a Pane, or the casts throw. The form and the error FlowPane both go
	 * through here.
	 */
	private void bindViewportBounds_Install(final Node newValue) {
		paramFormScrollView.prefViewportHeightProperty().bind(((Pane) newValue).heightProperty());
		paramFormScrollView.prefViewportWidthProperty().bind(((Pane) newValue).widthProperty());
	}

	/**
	 * The node argument is not needed here, because unbinding clears whatever binding is in place.
	 */
	private void bindViewportBounds_Uninstall(final Node oldValue) {
		paramFormScrollView.prefViewportWidthProperty().unbind();
		paramFormScrollView.prefViewportHeightProperty().unbind();
	}

	/**
	 * The label text is written into the step's LocalizedString for the given locale. The default
	 * locale is stored under the null key. An unchanged value writes nothing, and a blank value
	 * removes that locale's entry.
	 */
	private void commitLabel(final Locale locale) {
		if (step == null) {
			return;
		}

		/*
		 * we always have a non-null default entry into a localized string, but the empty string
		 * is more appropriate if the user didn't fill it in.
		 */
		final Locale currentLocale = locale.equals(VelsarioResourceBundle.VELSARIO_DEFAULT_LOCALE) ? null : locale;
		// Surrounding whitespace is dropped and a null text counts as empty, so clearing the field
		// compares equal to a missing entry.
		final String newLabelValue = (labelTextBox.getText() == null ? "" : labelTextBox.getText().trim());
		final LocalizedString currentLabel = step.getLabel();
		final String currentLabelValue = ((currentLabel == null) || (currentLabel.getStrict(currentLocale) == null) ? "" : currentLabel
				.getStrict(currentLocale));
		// With no change, setLabel is not called. For example, returning to a locale left blank
		// does not touch the step.
		if (newLabelValue.equals(currentLabelValue)) {
			return;
		}
		if (currentLabel == null) {
			step.setLabel(new LocalizedString(currentLocale, newLabelValue));
		} else {
			if (newLabelValue.equals("")) {
				// The value returned by remove or put replaces the step's label, because setLabel
				// is what updates the step.
				step.setLabel(currentLabel.remove(currentLocale));
			} else {
				step.setLabel(currentLabel.put(currentLocale, newLabelValue));
			}
		}
	}

	public void loadForm(final Step step) {
		this.step = step;
		// The previous form is dropped at once, so a click on OK during loading cannot commit a
		// stale form.
		this.form = null;
		resetLabel(localeChoiceBox.getLocale());
		// Building and resetting the form runs off the FX thread. Both checked load errors are
		// wrapped as InterruptedException with the original as the cause, which the failure branch
		// below inspects.
		final Task task = new Task<FXMLStepForm>() {
			@Override
			protected FXMLStepForm call() throws InterruptedException {
				try {
					logger.fine("Loading form and parameter options...");
					final FXMLStepForm form = new FXMLStepForm(step);
					form.reset();
					logger.config("Form and parameter options loaded!");
					return form;
				} catch (final MissingFormException mfe) {
					final InterruptedException ie = new InterruptedException("Unable to Load the Step Form! \n");
					ie.initCause(mfe);
					throw ie;
				} catch (final SystemException se) {
					final InterruptedException ie = new InterruptedException("Unable to Load the Step Form! \n");
					ie.initCause(se);
					throw ie;
				}
			}
		};

		progressBar.progressProperty().bind(task.progressProperty());

		// While the task runs, only the loading screen shows. When it stops, for success or
		// failure, the form area shows again.
		loadingScreen.visibleProperty().bind(task.runningProperty());
		stepForm.visibleProperty().bind(task.runningProperty().not());

		task.stateProperty().addListener(new ChangeListener<Worker.State>() {
			@Override
			public void changed(final ObservableValue<? extends Worker.State> observableValue, final Worker.State oldState, final Worker.State newState) {
				if (newState == Worker.State.SUCCEEDED) {

					form = (FXMLStepForm) task.getValue();
					resetLabel(localeChoiceBox.getLocale());
					// If the selected locale has no label, selecting the default locale fires the
					// combo listener. That saves the empty old-locale text, which is a no-op, and
					// loads the default text.
					if ((step.getLabel() == null) || (step.getLabel().getStrict(localeChoiceBox.getLocale()) == null)) {
						localeChoiceBox.getSelectionModel().select(VelsarioResourceBundle.VELSARIO_DEFAULT_LOCALE);
					}

					paramFormScrollView.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
					paramFormScrollView.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
					// The scroll bars are set back to AS_NEEDED here because an earlier failure
					// may have set them to NEVER.
					paramFormScrollView.setContent(form);
				} else if (newState == Worker.State.FAILED) {
					final Throwable t = task.getException();
					logger.info("Could not load form for plugin: " + step.getPluginName() + " due to: " + t);
					errorMessageTextArea.clear();

					// A SystemException cause means the form exists but its data is invalid, so
					// its message is shown. Any other cause is reported as a missing form, and its
					// details go only to the log.
					if ((t.getCause() != null) && (t.getCause() instanceof SystemException)) {
						errorMessageTextArea.appendText(VelsarioResourceBundle.getBundle().getString("message.invalidFormData") + "\n \n");
						errorMessageTextArea.appendText(Utils.reportErrorMessage(t, false));
					} else {

						errorMessageTextArea.appendText(VelsarioResourceBundle.getBundle().getString("message.stepNoDialog") + "\n \n");
						errorMessageTextArea.appendText(VelsarioResourceBundle.getBundle().getString("message.fxmlFormMissing"));
						logger.info(Utils.reportErrorMessage(t));
					}
					// The text area is wrapped in a FlowPane, which satisfies the Pane cast in the
					// viewport binding.
					final FlowPane wrapperPane = new FlowPane();
					wrapperPane.getChildren().add(errorMessageTextArea);

					paramFormScrollView.setContent(wrapperPane);
					paramFormScrollView.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
					paramFormScrollView.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
				}
			}
		});

		// A separate thread runs the task, and the state listener reacts as the task moves to
		// SUCCEEDED or FAILED.
		new Thread(task).start();
	}

	/**
	 * The text box is filled from the step's label for the given locale, using the same null key
	 * for the default locale as commitLabel.
	 */
	private void resetLabel(final Locale locale) {
		if (step == null) {
			return;
		}

		/* the default locale is stored under the null key of the localized string */
		final Locale localizedStringLocale = locale.equals(VelsarioResourceBundle.VELSARIO_DEFAULT_LOCALE) ? null : locale;

		// A missing label or missing entry empties the box. Stored text is trimmed so it matches
		// what commitLabel would store.
		if ((step.getLabel() == null) || (step.getLabel().getStrict(localizedStringLocale) == null)) {
			labelTextBox.setText(null);
		} else {

			labelTextBox.setText(step.getLabel().getStrict(localizedStringLocale).trim());
		}
	}

}
