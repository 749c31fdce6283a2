package net.velsario.workflow.gui.javafx2;

import javafx.animation.PauseTransition;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * An overlay dialog inside the editor's scene: a title, a content node, error messages and a bar
 * of control buttons, from top to bottom. Each dialog registers with DialogManager, which hands it
 * to the scene root, and starts hidden.
 */
public class Dialog extends VBox {

    /**
     * How long an auto-hiding dialog stays up.
     */
    private static final Duration AUTO_HIDE_DELAY = Duration.seconds(2);

    private Label title;
    private Node content;
    private VBox errorMessages;
    private HBox controlButtons;
    private boolean autoHide = false;
    private EventHandler onShown;

    public Dialog() {
        getStyleClass().add("dialog");
        errorMessages = new VBox();
        errorMessages.getStyleClass().add("dialog-messages");
        controlButtons = new HBox();
        controlButtons.getStyleClass().add("dialog-buttons");
        getChildren().add(errorMessages);
        getChildren().add(controlButtons);
        setVisible(false);
        DialogManager.addDialog(this);
    }

    public void setTitle(Label title) {
        getChildren().remove(this.title);
        this.title = title;
        title.getStyleClass().add("dialog-title");
        getChildren().add(0, title);
    }

    public void setContent(Node content) {
        getChildren().remove(this.content);
        this.content = content;
        getChildren().add(getChildren().indexOf(errorMessages), content);
    }

    /**
     * Buttons are shown in the order they are added.
     */
    public void addControlButton(Button button) {
        controlButtons.getChildren().add(button);
    }

    /**
     * A message already shown is not added again. Hiding the dialog clears the messages.
     */
    public void addErrorMessage(Node errorMessage) {
        if (!errorMessages.getChildren().contains(errorMessage)) {
            errorMessages.getChildren().add(errorMessage);
        }
    }

    /**
     * With auto hide on, show() hides the dialog again after a short while.
     */
    public void setAutoHide(boolean autoHide) {
        this.autoHide = autoHide;
    }

    public void setOnShown(EventHandler onShown) {
        this.onShown = onShown;
    }

    /**
     * Shows the dialog above the other nodes, centred in the scene once it is part of one.
     */
    public void show() {
        setVisible(true);
        toFront();
        if (getScene() != null) {
            applyCss();
            autosize();
            positionAtCenter();
        }
        if (onShown != null) {
            onShown.handle(new Event(EventType.ROOT));
        }
        if (autoHide) {
            PauseTransition autoHideTransition = new PauseTransition(AUTO_HIDE_DELAY);
            autoHideTransition.setOnFinished(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    hide();
                }
            });
            autoHideTransition.play();
        }
    }

    public void hide() {
        setVisible(false);
        errorMessages.getChildren().clear();
    }

    public void positionAtCenter() {
        positionAtCenter(getLayoutBounds());
    }

    /**
     * Centres a dialog of the given bounds in the scene.
     */
    public void positionAtCenter(Bounds bounds) {
        if (getScene() != null) {
            setLayoutX(Math.max(0, (getScene().getWidth() - bounds.getWidth()) / 2));
            setLayoutY(Math.max(0, (getScene().getHeight() - bounds.getHeight()) / 2));
        }
    }
}
