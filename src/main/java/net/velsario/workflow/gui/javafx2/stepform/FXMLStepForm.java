/*
 * Builds a settings form for a Step by loading an FXML layout named after the step's plugin, and
 * moves values between that layout's controls and the step's parameters. Each parameter is bound
 * to the control whose CSS id equals the parameter name; ListView, ChoiceBox, ComboBox, CheckBox
 * and TextField are handled, matched by exact class. reset() fills controls from parameter values,
 * validate() checks text fields against parameter regexes and lists errors above the form, and
 * commit() writes control values back and reports whether anything changed. commit() maps choice
 * and combo selections by index into the possible values, so it relies on the item order that
 * reset() sets up.
 */
package net.velsario.workflow.gui.javafx2.stepform;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import net.velsario.workflow.data.format.CSVFormatUtils;
import net.velsario.workflow.gui.javafx2.AssetLibrary;
import net.velsario.workflow.gui.javafx2.VelsarioResourceBundle;
import net.velsario.workflow.model.SystemException;
import net.velsario.workflow.model.step.Step;
import net.velsario.workflow.model.step.StepParameter;
import net.velsario.workflow.model.util.ParameterValidationUtils;

/**
 * Helper class managing the state of a step intent form
 */
public class FXMLStepForm extends Pane {
	private static final Logger logger = Logger.getLogger(FXMLStepForm.class.getName());
	/**
	 * Its parameters are read by reset() and written by commit().
	 */
	private Step				step;
	/**
	 * Every control lookup searches beneath this root.
	 */
	private Parent				fxmlRoot;
	/**
	 * Holds validation error labels at the top of the container; validate() empties it before each
	 * run.
	 */
	private VBox				messageContainer;
	private BorderPane			container;

	/**
	 * Creates a new {@code StepForm}.
	 * @param step the step to which this form acts as template for config
	 * @throws MissingFormException if the step form file cannot be found 
	 */
	public FXMLStepForm(Step step) throws MissingFormException {
		super();
		this.step = step;
		logger.fine("Loading properties of step " + step);
		
		// The border pane is this pane's only child: messages go on top and the loaded form goes
		// in the centre.
		container = new BorderPane();
		container.getStyleClass().add("container");
		messageContainer = new VBox();
		messageContainer.setFillWidth(true);
		messageContainer.getStyleClass().add("validation-container");
		messageContainer.setPrefWidth(400);
		
		getChildren().add(container);
		container.setTop(messageContainer);

		try {
			ResourceBundle bundle = VelsarioResourceBundle.getBundle();
			// The URL is the resource base plus /forms/<plugin name>.fxml; passing the bundle lets
			// %key references in the FXML resolve to localized text.
			fxmlRoot = FXMLLoader.load(new URL(AssetLibrary.getResourcesBase()+"/forms/" + step.getPluginName() + ".fxml"), bundle);
			fxmlRoot.getStyleClass().add("form");
			// Labels are localized after loading, from their text_<locale> properties.
			localizeLabels(fxmlRoot, bundle.getLocale());
			container.setCenter(fxmlRoot);
			
		} catch (FileNotFoundException fnfe) {
			throw new MissingFormException("Form File " + step.getLabel() + ".fxml is missing!", fnfe);
		} catch (IOException ioe) {
			// Other I/O failures, including FXML parse errors reported as IOException, become a
			// SystemException instead.
			throw new SystemException("Error while parsing " + step.getPluginName() + ".fxml", ioe);
		} catch (NullPointerException npe) {
			// A NullPointerException during loading is also reported as a missing form.
			throw new MissingFormException("Form File " + step.getLabel() + ".fxml is missing!", npe);
		}
	}

	/**
	 * Adds a message below any existing ones unless that same node is already shown. Node does not
	 * override equals, so this is an identity check.
	 */
	public void addErrorMessage(Node errorMessage) {
		if (!messageContainer.getChildren().contains(errorMessage)) {
			messageContainer.getChildren().add(errorMessage);
		}
	}
		
	private void clearMessages() {
		messageContainer.getChildren().clear();
	}
	
	/**
	 * Attempts to update the state of the configured function with the data 
	 * given in this form.
	 * @return {@code true} if updated values have been found, {@code false} otherwise
	 */
	@SuppressWarnings("unchecked")
	public boolean commit() {
		// Combined with |= so that one changed parameter makes the result true, while every
		// parameter is still written.
		boolean isModified = false;
		for (Object sp : step.getStepParameters()) {
			StepParameter stepParameter = (StepParameter)sp;
			/* 
			 * Look up for a control in the view graph with the parameter's key
			 * as a css id. If found, take the current value and set it as a 
			 * new value of the parameter 
			 */
			Control control = (Control)fxmlRoot.lookup("#" + stepParameter.getName());
			// Parameters with no control of that id keep their current value.
			if(control != null) {
				if(control.getClass() == ListView.class) {
					
					ListView<Map.Entry<? extends Object, ? extends Object>> cb = (ListView<Map.Entry<? extends Object, ? extends Object>>)control; 
					List<String> selectedKeys = new ArrayList<>();
					// The keys of the selected entries are collected, not their display text, and
					// joined into one string by CSVFormatUtils.format.
					for(Map.Entry selectedItem : cb.getSelectionModel().getSelectedItems()) {
						selectedKeys.add(selectedItem.getKey().toString());
					}
					String uiValue = CSVFormatUtils.format(selectedKeys);
					isModified |= isParamModified(stepParameter.getValue(), uiValue);
					stepParameter.setValue(uiValue);
					
				} else if(control.getClass() == ChoiceBox.class) {
					
					ChoiceBox<Object> cb = (ChoiceBox<Object>)control; 
					int selectedIndex = cb.getSelectionModel().getSelectedIndex();
					// An empty selection (-1) or an out-of-range index leaves the parameter as it
					// is and does not count as a change.
					if(selectedIndex > -1 && selectedIndex < stepParameter.getPossibleValues().size()) {
						// The index is mapped back to the entry at the same position in
						// getPossibleValues(), matching the order in which reset() filled the
						// items.
						Map.Entry<Object, Object> selectedItem = (Map.Entry<Object, Object>)stepParameter.getPossibleValues().toArray()[selectedIndex];
						isModified |= isParamModified(stepParameter.getValue(), selectedItem.getKey().toString());
						stepParameter.setValue(selectedItem.getKey().toString());
					}
					
				} else if(control.getClass() == ComboBox.class) {
					
					// Same index-to-key mapping as the ChoiceBox branch.
					ComboBox<Object> cb = (ComboBox<Object>)control; 
					int selectedIndex = cb.getSelectionModel().getSelectedIndex();
					if(selectedIndex > -1 && selectedIndex < stepParameter.getPossibleValues().size()) {
						Map.Entry<Object, Object> selectedItem = (Map.Entry<Object, Object>)stepParameter.getPossibleValues().toArray()[selectedIndex];
						isModified |= isParamModified(stepParameter.getValue(), selectedItem.getKey().toString());
						stepParameter.setValue(selectedItem.getKey().toString());
					}
					
				} else if(control.getClass() == CheckBox.class) {
					
					CheckBox cb = (CheckBox)control;
					// The check state is stored as the strings yes or no, which reset() reads
					// back.
					String value = cb.isSelected()?"yes":"no";
					isModified |= isParamModified(stepParameter.getValue(), value);
					stepParameter.setValue(value);
					
				} else if(control.getClass() == TextField.class) {

					TextField tf = (TextField)control;
					// The text is stored verbatim, so an empty field stores an empty string;
					// against a null current value this counts as a change.
					isModified |= isParamModified(stepParameter.getValue(), tf.getText());
					stepParameter.setValue(tf.getText());
					
				} else {
					logger.warning("Unknown control found for param: "+stepParameter.getName());
				}
			}
		}
		return isModified;
	}
	
	/**
	 * Null-aware inequality. Both null means unchanged, exactly one null means changed, and
	 * otherwise equals decides; e.g. null against "" returns true.
	 */
	private boolean isParamModified(String currentValue, String uiValue) {
		if (currentValue !=null && uiValue != null) {
			return !currentValue.equals(uiValue);
		} else {
			return currentValue == null && uiValue == null?false:true;
		}
	}
	
	/**
	 * Iterates the children of the given fxmlRoot and updates the label texts 
	 * with a localized version of the text_XX property according to the given locale
	 * @param fxmlRoot
	 * @param locale
	 */
	private void localizeLabels(Parent fxmlRoot, Locale locale) {
		// The property key is text_ plus Locale.toString(); e.g. text_de_DE for German in Germany,
		// or text_en for plain English.
		final String localizedTextProperty = "text_" + locale.toString(); 
		// Only direct children of the root are checked, so labels inside nested containers keep
		// their FXML text.
		for (Node child : fxmlRoot.getChildrenUnmodifiable()) {
			if (child instanceof Label) {
				Label label = (Label)child;
				
				String localizedLabel = (String)label.getProperties().get(localizedTextProperty);
				logger.finest("I18n-ed label:" + localizedTextProperty + ": " + localizedLabel);
				// Labels without the property keep their FXML text.
				if (localizedLabel != null) {
					label.setText(localizedLabel);
				}
			}
		}
	}

	/**
	 * Populates the controls of this form with the current values of the 
	 * step's parameters.
	 */
	@SuppressWarnings("unchecked")
	public void reset() {
		for (Object sp : step.getStepParameters()) {
			StepParameter stepParameter = (StepParameter)sp;

			/*
			 *  Look up for a control in the view graph with the parameter's 
			 *  unique key as a css id. 
			 *  If found, set their proper UI update handler.
			 */ 
			Control control = (Control)fxmlRoot.lookup("#" + stepParameter.getName());
			logger.config("Resolving control: " + control + " for step parameter: " + stepParameter.getName());
			if(control != null) {
				if(control.getClass() == ListView.class) {
					
					logger.config("Found ListView control for param: "+stepParameter.getName());
					ListView<Map.Entry> cb = (ListView<Map.Entry>)control; 

					// Cells show each entry's value as text, but the items stay entries, so
					// commit() can read keys from the selected items.
					cb.setCellFactory(new Callback<ListView<Map.Entry>, ListCell<Map.Entry>>() {
						 
				        public ListCell<Map.Entry> call(ListView<Map.Entry> parentControl) {
				            return new ListCell<Map.Entry>() {
				 
				                @Override
				                protected void updateItem(Map.Entry item, boolean empty) {
				                    super.updateItem(item, empty);
				                    // A cell that no longer holds an item is blanked, because
				                    // cells are reused.
				                    setText(item == null ? "" : item.getValue().toString());
				                }
				            };
				        }
				    });
					
					List<Map.Entry> valueItems = new ArrayList<>();
					// Multi-selection is enabled only when the FXML sets x-multiselect to the
					// string true. In the default single mode, each select() below replaces the
					// previous one, so only the last matching key stays selected.
					String selectionMode    = (String)cb.getProperties().get("x-multiselect");
					if (selectionMode != null && selectionMode.equals("true")) {
						cb.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
					}
				    List<Integer> selectedIndices = new ArrayList<Integer>();
				    int index = 0;
				    // Parses the stored value as a list of keys, the counterpart of the format
				    // call in commit().
				    List currentValueKeys = CSVFormatUtils.parseValues(stepParameter.getValue());
				    for(Object value : stepParameter.getPossibleValues().toArray()) {
				    	String valueKey = ((Map.Entry)value).getKey().toString();
				    	valueItems.add(((Map.Entry)value));
				    	// Collects the positions of possible values whose key is stored; e.g.
				    	// stored keys a,c over possible values a,b,c give indices 0 and 2.
				    	if(currentValueKeys.contains(valueKey)) {
				    		selectedIndices.add(index);			    		
				    	}
				    	index++;
				    }
				    ObservableList<Map.Entry> items = FXCollections.observableArrayList(valueItems);
				    cb.setItems(items);
				    for(Integer selectedIndex : selectedIndices){
				    	cb.getSelectionModel().select(selectedIndex);
				    }

				} else if(control.getClass() == ChoiceBox.class) {
					
					logger.config("Found ChoiceBox control for param: {param.getName()}");
					ChoiceBox<Object> cb = (ChoiceBox<Object>)control; 
					// Lifting the max width lets the box stretch to fill its container.
					cb.setMaxWidth(Integer.MAX_VALUE);
				    int selectedIndex = -1;
				    int index = 0;
				    String selectedKey = stepParameter.getValue();
				    
				    List valueItems = new ArrayList<>();
				    // Items are display names only, in getPossibleValues() order; commit() relies
				    // on this order to turn the selected index back into a key.
				    for(Object value : stepParameter.getPossibleValues()) {
				    	String valueKey = ((Map.Entry)value).getKey().toString();
				    	String valueDisplayName = ((Map.Entry)value).getValue().toString();
				    	valueItems.add(valueDisplayName);
				    	if(selectedKey != null && selectedKey.equals(valueKey)) {
				    		selectedIndex = index;			    		
				    	}
				    	index++;
				    }

				    ObservableList items = FXCollections.observableList(valueItems); 
				    logger.fine("Populating choice box with the following items: "+items+":"+valueItems);
				    cb.setItems( items );
				    if(selectedIndex != -1) {
				    	cb.getSelectionModel().select(selectedIndex);
				    } else {
				    	// If no possible key matches the stored value, the first item is
				    	// preselected. A later commit() then writes the first key even if the user
				    	// never touched the box.
				    	if(cb.getItems() != null && cb.getItems().size() > 0) {
				    		cb.getSelectionModel().select(0);
				    	}
				    }
					
				} else if(control.getClass() == ComboBox.class) {
					
					// Mirrors the ChoiceBox branch.
					logger.config("Found ChoiceBox control for param: {param.getName()}");
					ComboBox<Object> cb = (ComboBox<Object>)control; 
					cb.setMaxWidth(Integer.MAX_VALUE);
				    int selectedIndex = -1;
				    int index = 0;
				    String selectedKey = stepParameter.getValue();
				    
				    List valueItems = new ArrayList<>();
				    for(Object value : stepParameter.getPossibleValues()) {
				    	String valueKey = ((Map.Entry)value).getKey().toString();
				    	String valueDisplayName = ((Map.Entry)value).getValue().toString();
				    	valueItems.add(valueDisplayName);
				    	if(selectedKey != null && selectedKey.equals(valueKey)) {
				    		selectedIndex = index;			    		
				    	}
				    	index++;
				    }

				    ObservableList items = FXCollections.observableList(valueItems); 
				    logger.fine("Populating choice box with the following items: "+items+":"+valueItems);
				    cb.setItems( items );
				    if(selectedIndex != -1) {
				    	cb.getSelectionModel().select(selectedIndex);
				    } else {
				    	if(cb.getItems() != null && cb.getItems().size() > 0) {
				    		cb.getSelectionModel().select(0);
				    	}
				    }
					
				} else if(control.getClass() == CheckBox.class) {
					
					CheckBox cb = (CheckBox)control;
					logger.config("Found CheckBox control for param: "+stepParameter.getName());
					// Only the exact string yes checks the box; null or any other value clears it.
					if(stepParameter.getValue() != null && stepParameter.getValue().equals("yes")) {
						cb.setSelected(true);
					} else {
						cb.setSelected(false);
					}
					
				} else if(control.getClass() == TextField.class) {
				
					logger.config("Found TextBox control for param: "+stepParameter.getName());
					TextField tf = (TextField)control;
					// A null value is shown as empty text.
					tf.setText(stepParameter.getValue()!=null?stepParameter.getValue():"");

				} else {
					logger.warning("Unknown control found for param: "+stepParameter.getName());
				}
				
			}
		}
	}
	/**
	 * Returns text only for a TextField. Any other control, or no control at all, gives null,
	 * which makes validate() skip that parameter.
	 */
	private static String getFieldValue(Control control) {
		if (control instanceof TextField) {
			return ((TextField) control).getText();
		} 
		return null;		
	}
	
	/**
	 * Attempts to validate the state of the form by checking the supplied 
	 * text field values against the regex patterns of their parameters.
	 * @return {@code true} if all checked values match their patterns, 
	 * 			{@code false} otherwise
	 */
	public boolean validate()
	{
		clearMessages();
		boolean isValid = true;
		for (Object sp : step.getStepParameters()) {
			StepParameter stepParameter = (StepParameter)sp;

			// Only parameters whose regex pattern passes ParameterValidationUtils.isValidParameter
			// are checked.
			if(ParameterValidationUtils.isValidParameter(stepParameter.getRegexPattern())) {
				Control control = (Control)fxmlRoot.lookup("#" + stepParameter.getName());
				String fieldValue = getFieldValue(control);
				// A value that was corrected since the last check loses its error style.
				if (fieldValue != null) {
					control.getStyleClass().remove("error");
				}
				// Pattern.matches needs the whole text to match; e.g. the pattern [0-9]+ accepts
				// 12 but rejects 12a.
				if (fieldValue != null && !Pattern.matches(stepParameter.getRegexPattern(), fieldValue)) {
					isValid = false;
					// Guards against adding the error style class twice.
					if (!control.getStyleClass().contains("error")) {
						control.getStyleClass().add("error");
					}

					String pattern = VelsarioResourceBundle.getBundle().getString("error.invalidParameterValue");
					// The bundle's error.invalidParameterValue pattern is filled with the
					// parameter name as its first argument.
					String message = MessageFormat.format(pattern, stepParameter.getName());
					Label validationError = new Label(message);
					validationError.setMaxWidth(Double.MAX_VALUE);
					validationError.getStyleClass().add("validation-error");
					// Each failing parameter adds its own new label, so several errors stack one
					// under another.
					addErrorMessage(validationError);
				}
			}
		}

		return isValid;
	}
}
