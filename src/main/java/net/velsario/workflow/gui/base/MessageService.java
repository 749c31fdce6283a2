package net.velsario.workflow.gui.base;

/**
 * This is a common interface implemented to provide access to messages dialogs.
 * Different specializations of it should be provided for different shells like e.g. swing.
 */
public interface MessageService {

    /**
     * Presents an error dialog with specified exception details and
     * with the stacktrace in a text area.
     *
     * @param exception An Exception or a String describing
     * the error state of the application.
     * @param message The message header for the dialog
     */
    void showErrorMessage(Object exception, String message);

}
