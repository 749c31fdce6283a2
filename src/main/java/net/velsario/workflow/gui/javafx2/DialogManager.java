package net.velsario.workflow.gui.javafx2;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

/**
 * Keeps the dialogs built until the editor adds them to its scene, and shows error and warning
 * messages in dialogs of its own.
 */
public class DialogManager {

    private static List<Dialog> dialogs = new ArrayList<Dialog>();
    private static Dialog errorDialog;
    private static Label errorLabel;
    private static Dialog warningDialog;
    private static Label warningLabel;

    private DialogManager() {
    }

    static void addDialog(Dialog dialog) {
        dialogs.add(dialog);
    }

    /**
     * The dialogs built since the last call, with new message dialogs, for the editor to add to
     * its scene; later messages show in these.
     */
    public static List<Dialog> getDialogs() {
        errorLabel = new Label();
        errorLabel.getStyleClass().add("error-message");
        errorDialog = buildMessageDialog("error-dialog", errorLabel);
        warningLabel = new Label();
        warningDialog = buildMessageDialog("warning-dialog", warningLabel);
        warningDialog.setTitle(new Label(VelsarioResourceBundle.getBundle().getString("gui.warning")));
        List<Dialog> built = dialogs;
        dialogs = new ArrayList<Dialog>();
        return built;
    }

    public static void showError(String message) {
        errorLabel.setText(message);
        errorDialog.show();
    }

    public static void showWarning(String message) {
        warningLabel.setText(message);
        warningDialog.show();
    }

    private static Dialog buildMessageDialog(String id, Label messageLabel) {
        final Dialog messageDialog = new Dialog();
        messageDialog.setId(id);
        messageLabel.getStyleClass().add("dialog-label");
        messageLabel.setWrapText(true);
        messageLabel.setPrefWidth(350);
        messageDialog.setContent(messageLabel);
        Button okButton = new Button(VelsarioResourceBundle.getBundle().getString("gui.ok"));
        okButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                messageDialog.hide();
            }
        });
        messageDialog.addControlButton(okButton);
        return messageDialog;
    }
}
