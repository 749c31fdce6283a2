/*
 * Builds and drives a JavaFX editor for one workflow at a time. The editor has a button bar, a
 * zoomable grid canvas, a session indicator label and a set of dialogs, plus a plugins panel when
 * the environment is editable. Startup runs in a fixed order: the constructor builds the scene
 * with the loading dialog showing, load() fetches plugins on a background task, and on success
 * loadWorkflow() reads or creates the workflow and startWorkSession() hands it to a WorkSession.
 * The WorkSession tracks unsaved changes; closing it either runs a callback at once or goes
 * through the unsaved-changes dialog, whose buttons reach the same callback. The hosting page is
 * notified through executeJS at load, new, open and close, and several dialogs find each other by
 * node id through scene lookups.
 */
package net.velsario.workflow.gui.javafx2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.transform.Transform;

import javax.imageio.ImageIO;
import javax.jnlp.FileSaveService;
import javax.jnlp.ServiceManager;

import net.velsario.workflow.data.persistence.AuthorizationException;
import net.velsario.workflow.data.persistence.PluginRepository;
import net.velsario.workflow.data.persistence.WorkflowRepository;
import net.velsario.workflow.gui.javafx2.canvas.WorkflowCanvas;
import net.velsario.workflow.gui.javafx2.canvas.connection.ConnectionEditor;
import net.velsario.workflow.gui.javafx2.canvas.connection.ConnectionLayout;
import net.velsario.workflow.gui.javafx2.canvas.connection.ConnectorNode;
import net.velsario.workflow.gui.javafx2.canvas.connection.MixedConnectionLayout;
import net.velsario.workflow.gui.javafx2.canvas.connection.SimpleConnectionLayout;
import net.velsario.workflow.gui.javafx2.canvas.connection.SmartConnectionLayout;
import net.velsario.workflow.gui.javafx2.stepform.StepEditorDialog;
import net.velsario.workflow.model.ApplicationException;
import net.velsario.workflow.model.VelsarioEnvironment;
import net.velsario.workflow.model.Plugin;
import net.velsario.workflow.model.Workflow;
import net.velsario.workflow.model.event.ModelChangeEvent;
import net.velsario.workflow.model.event.ModelChangeListener;
import net.velsario.workflow.model.util.ParameterValidationUtils;

import netscape.javascript.JSObject;

import org.xml.sax.SAXParseException;

public class WorkflowEditor {
    
    /**
     * Holds the open workflow, shows it on the canvas and tracks whether it has changes since the
     * last successful save; as a model change listener it refreshes the indicator text whenever
     * that state changes.
     */
    class WorkSession implements ModelChangeListener {
        /**
         * Starts true for a freshly opened workflow, becomes false on any model event and turns
         * true again only after a repository write that returns normally.
         */
        private boolean isSaved;
        /**
         * Text that the session indicator label is bound to once this session is published on
         * workSessionProperty; updateIndicatorLabel rebuilds it.
         */
        private StringProperty indicatorProperty;
        private Workflow workflow;
        /**
         * Callback from the latest close request, kept so the unsaved-changes dialog's do-not-save
         * button can run it later through getOnClose.
         */
        private EventHandler onClose;
        
        public WorkSession(Workflow workflow) {
            this.workflow = workflow;
            this.isSaved = true;
            this.indicatorProperty = new SimpleStringProperty("");
            
            // The canvas content is replaced first and the listener registered afterwards, so a
            // model event raised while the canvas is being set up does not reach this session.
            canvas.setWorkflow(workflow);
            workflow.addChangeListener(this);
            updateIndicatorLabel();
        }
        
        /**
         * With no unsaved changes the callback runs at once with a plain root event; otherwise the
         * unsaved-changes dialog decides, and the callback is stored for its do-not-save button.
         */
        public void close(EventHandler onClose) {
            this.onClose = onClose;
            if (this.isSaved) {
                onClose.handle(new Event(EventType.ROOT));
            } else {
                unsavedChangesDialog.show();
            }
        }
        
        public EventHandler getOnClose() {
            return this.onClose;
        }
        
        public Workflow getWorkflow() {
            return this.workflow;
        }
        
        public StringProperty indicatorProperty() {
            return indicatorProperty;
        }
        
        /**
         * Writes through the repository and, only if the write returns normally, marks the session
         * saved, drops the star from the indicator and shows the confirmation. Every failure,
         * including unchecked ones caught by the last Throwable clause, ends in an error dialog
         * and a warning log while the session stays unsaved.
         */
        public void save() {
            try {
                workflowRepository.write(workflow);
                isSaved = true;
                updateIndicatorLabel();
                
                //show save confirmation dialog
                Dialog confirmationDialog = (Dialog)getScene().lookup("#save-confirmation-dialog");
                if (confirmationDialog != null) {
                    confirmationDialog.show();
                }
            } catch(AuthorizationException authe) {
                DialogManager.showError(VelsarioResourceBundle.getBundle().
                        getString("error.file.save") + "\n" 
                        + VelsarioResourceBundle.getBundle().getString("error.sessionExpired"));
                logger.log(Level.WARNING, "Can't save workflow due to: " + authe.toString(), authe);
            } catch(ApplicationException ae) {
                DialogManager.showError(VelsarioResourceBundle.getBundle().
                        getString("error.file.save") + "\n" + ae.getMessage());
                logger.log(Level.WARNING, "Can't save workflow due to: " + ae.toString(), ae);
            } catch(Throwable t) {
                DialogManager.showError(VelsarioResourceBundle.getBundle().
                        getString("error.file.save") + "\n" + t.getMessage());
                logger.log(Level.WARNING, "Can't save workflow due to: " + t.toString(), t);
            }
        }
        
        @Override
        public void stateChanged(ModelChangeEvent event) {
            isSaved = false;
            updateIndicatorLabel();
        }
        
        /**
         * Builds the id, then the label for the bundle's locale in brackets when there is one,
         * then a star if unsaved: id order-flow, label Orders and pending changes give
         * order-flow[Orders] *. A missing label map or no entry for the locale leaves only the id.
         */
        private void updateIndicatorLabel() {
            StringBuilder indicatorSb = new StringBuilder(workflow.getId());
            String workflowLabel = null;
            if (workflow.getLabel() != null) {
                workflowLabel = workflow.getLabel().get(
                        VelsarioResourceBundle.getBundle().getLocale());
            }
            if (workflowLabel != null) {
                indicatorSb.append('[').append(workflowLabel).append(']');
            }
            if (!isSaved) {
                indicatorSb.append(" *");
            }
            indicatorProperty.setValue(indicatorSb.toString());
        }
    }
    
    private static final Logger logger = Logger.getLogger(WorkflowEditor.class.getName());
    private PluginRepository pluginRepository;
    private WorkflowRepository workflowRepository;
    private VelsarioEnvironment environment;
    /**
     * Current session, null until the first workflow finishes loading; several button and dialog
     * handlers call it directly.
     */
    private WorkSession workSession;
    /**
     * Observable holder of the same session, set in startWorkSession; its listener rebinds the
     * indicator label to each new session.
     */
    private ObjectProperty<WorkSession> workSessionProperty;
    private Application application;
    private Scene scene;
    private WorkflowCanvas canvas;
    private BorderPane mainContainer;
    private Dialog unsavedChangesDialog;
    private Dialog loadingDialog;
    private ZoomScrollPane zoomScrollPane;
    private Slider zoomSlider;
    /**
     * Looked up on the first embedded export and reused for later ones.
     */
    private FileSaveService fileSaveService;
    /**
     * Extensions offered by the JNLP save dialog when exporting an image.
     */
    private String supportedImageExportExtensions[] = new String[]{"png"};
    /**
     * Modifier states recorded from key events on macOS and copied into re-fired mouse events;
     * they stay false on other systems.
     */
    private boolean isShiftDownFix = false;
    private boolean isControlDownFix = false;

    /**
     * Only stores the collaborators and builds the scene; nothing is loaded until load() is
     * called.
     */
    public WorkflowEditor(Application application, 
            PluginRepository pluginRepository,
            WorkflowRepository workflowRepository,
            VelsarioEnvironment environment) {
        this.application = application;
        this.pluginRepository = pluginRepository;
        this.workflowRepository = workflowRepository;
        this.environment = environment;
        //initialize JavaFX components
        this.workSessionProperty = new SimpleObjectProperty();
        buildScene();
    }
    
    /**
     * Builds the dialogs first, then the control bar, zoom slider, canvas and panels, and finally
     * attaches everything to a Group root. canvas, zoomSlider and zoomScrollPane are assigned part
     * way through, so handlers created earlier may read them only when they run, not while the
     * scene is being built.
     */
    private void buildScene() {
        //the root component of the scene
        Group root = new Group();
        scene = new Scene(root, Color.WHITE);
        //~ DIALOGS
        //build "specify (new) workflow label" dialog
        final Dialog labelDialog = new LabelDialog(this);
        //build "save as" dialog
        final Dialog saveAsDialog = buildSaveAsDialog();
        //build "workflow overwrite" dialog
        buildWorkflowOverwriteDialog();
        //build "save confirmation" dialog
        final Dialog saveConfirmationDialog = buildSaveConfirmationDialog();
        saveConfirmationDialog.setAutoHide(true);
        //build "step editor" dialog
        new StepEditorDialog(this);
        //build "unsaved changes" dialog
        unsavedChangesDialog = buildUnsavedChangesDialog();
        //build loading dialog
        loadingDialog = buildLoadingDialog();
        // Shown straight away, so the loading message stays up until the plugin or workflow load
        // ends in success or failure.
        loadingDialog.show();
        //~ CONTROL BAR
        //build "new workflow" button
        final Button newWorkflowButton = new Button(
                VelsarioResourceBundle.getBundle().getString("operation.new"));
        // In a read-only environment new, save as and export are disabled, while open, label and
        // save stay enabled.
        newWorkflowButton.setDisable(!environment.isEditable());
        newWorkflowButton.setId("new-button");
        newWorkflowButton.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                // The current session is closed first. The JavaScript callback runs only once the
                // session is saved or the user chooses not to save, or at once without a session.
                closeWorkSession(new EventHandler() {
                    @Override
                    public void handle(Event e) {
                        executeJS ("onNewButtonClicked()");
                    }
                });
            }
        });

        //build "open workflow" button
        final Button openWorkflowButton = new Button(
                VelsarioResourceBundle.getBundle().getString("operation.open"));
        // Shared open callback, run only after any current session has been closed or the user
        // declined to save.
        final EventHandler onOpenHandler = new EventHandler() {
            @Override
            public void handle(Event e) {
                executeJS ("onOpenButtonClicked()");
            }
        };
        // Opening goes through the same session-closing path as the new button.
        openWorkflowButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                closeWorkSession(onOpenHandler);
            }
        });

        //build "label workflow" button
        final Button labelWorkflowButton = new Button(
                VelsarioResourceBundle.getBundle().getString("operation.label"));
        labelWorkflowButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                labelDialog.show();
            }
        });
        
        //build "save as workflow" button
        final Button saveAsWorkflowButton = new Button(
                VelsarioResourceBundle.getBundle().getString("operation.saveAs"));
        
        saveAsWorkflowButton.setDisable(!environment.isEditable());
        saveAsWorkflowButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                saveAsDialog.show();
            }
        });

        //build "save workflow" button
        final Button saveWorkflowButton = new Button(
                VelsarioResourceBundle.getBundle().getString("operation.save"));
        saveWorkflowButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Saves under the workflow's current id; choosing a different id goes through the
                // save-as dialog instead.
                workSession.save();
            }
        });
        
        //build "export workflow to image" button
        final Button exportWorkflowButton = new Button(
                VelsarioResourceBundle.getBundle().getString("operation.exportToImage"));
        exportWorkflowButton.setDisable(!environment.isEditable());
        exportWorkflowButton.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                // The view state is captured before the zoom is reset, so the finally block can
                // restore the user's zoom and scroll position whatever happens during export.
                double originalScale = zoomSlider.getValue();
                double originalHvalue = zoomScrollPane.getHvalue();
                double originalVvalue = zoomScrollPane.getVvalue();
                try {
                    //reset zoom to a 1:1 ratio before taking the snapshot
                    zoomSlider.setValue(1);
                    //snapshot the canvas and store content into png image file
                    SnapshotParameters params = new SnapshotParameters();
                    zoomSlider.getValue();
                    //render the snapshot at 1.5x size
                    float snapshotScale = 1.5f;
                    // The transform enlarges the rendered content and the image is sized to match:
                    // an 800 by 600 canvas gives a 1200 by 900 image.
                    params.setTransform(Transform.scale(snapshotScale, snapshotScale));
                    WritableImage snapshotImage = new WritableImage((int)(canvas.getWidth() * snapshotScale), (int)(canvas.getHeight() * snapshotScale));
                    canvas.snapshot(params, snapshotImage);
                    
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    // The PNG bytes are encoded once into memory, then either streamed to the JNLP
                    // save dialog or written to a file.
                    ImageIO.write(ImageConverter.convertToAwtImage(snapshotImage), "png", os);
                    // When embedded, the user picks the location through the JNLP file save
                    // service, with the workflow id plus .png as the suggested name.
                    if (environment.isEmbed()) {
                        if (fileSaveService == null) {
                            fileSaveService = (FileSaveService)
                                ServiceManager.lookup("javax.jnlp.FileSaveService");
                        }
                        InputStream imageInputStream = new ByteArrayInputStream(os.toByteArray());
                        fileSaveService.saveFileDialog(null, supportedImageExportExtensions,
                            imageInputStream, workSession.getWorkflow().getId() + ".png");
                    } else {
                        // Outside embedding the image goes to the user's home directory as the
                        // workflow id plus .png, replacing any existing file of that name.
                        String userHome = System.getProperty("user.home");
                        File snapshotFile = new File(userHome + File.separator + workSession.getWorkflow().getId() + ".png");
                        FileOutputStream fos = new FileOutputStream(snapshotFile);
                        try {
                            fos.write(os.toByteArray());
                        } finally {
                            fos.close();
                        }
                    }
                } catch(Exception e) {
                    logger.warning("Can't export canvas to image, due to: " + formatStackTrace(e));
                    DialogManager.showError(VelsarioResourceBundle.getBundle().getString("gui.error.exportToImage"));
                } finally {
                    //reset original scale
                    zoomSlider.setValue(originalScale);
                    zoomScrollPane.setHvalue(originalHvalue);
                    zoomScrollPane.setVvalue(originalVvalue);
                }
            }
        });

        HBox controlBar = new HBox();
        HBox buttonsBar = new HBox();
        buttonsBar.getStyleClass().add("control-bar");
        buttonsBar.getChildren().add(newWorkflowButton);
        buttonsBar.getChildren().add(openWorkflowButton);
        buttonsBar.getChildren().add(labelWorkflowButton);
        buttonsBar.getChildren().add(saveAsWorkflowButton);
        buttonsBar.getChildren().add(saveWorkflowButton);
        buttonsBar.getChildren().add(exportWorkflowButton);
        // The button bar takes the spare width of the control bar.
        HBox.setHgrow(buttonsBar, Priority.ALWAYS);
        controlBar.setFillHeight(true);
        controlBar.getChildren().add(buttonsBar);
        //build canvas zoom control
        zoomSlider = new Slider(0.5, 1.5, 1.0);
        //set default value to 50% for zoom slider
        zoomSlider.setValue(0.5);
        zoomSlider.setBlockIncrement(0.1);
        zoomSlider.setMaxWidth(Double.MAX_VALUE);
        Label zoomControl = new Label(VelsarioResourceBundle.getBundle().getString("gui.gridzoom"),  zoomSlider);
        zoomControl.getStyleClass().add("zoom-control");
        zoomControl.setMaxWidth(Double.MAX_VALUE);
        //build canvas for defining workflow
        canvas = new WorkflowCanvas(WorkflowCanvas.DEFAULT_COLUMNS, WorkflowCanvas.DEFAULT_ROWS);
        //wrap canvas within a scroll pane
        zoomScrollPane = new ZoomScrollPane(zoomSlider);
        zoomScrollPane.setContent(canvas);
        //create connection line editor
        ConnectionLayout connectionLayout =
                new MixedConnectionLayout(
                    new SimpleConnectionLayout(),
                    new SmartConnectionLayout(canvas, false));
        ConnectionEditor connectionEditor = new ConnectionEditor(canvas, connectionLayout);
        // The editor goes into a static field of ConnectorNode, so every connector node shares the
        // editor built last. It also listens to canvas events.
        ConnectorNode.CONNECTION_EDITOR = connectionEditor;
        canvas.addCanvasListener(connectionEditor);
        //create work session indicator
        final Label workSessionIndicator = buildWorkSessionIndicator();
        
        zoomScrollPane.boundsInParentProperty().addListener(new ChangeListener<Bounds> () {
            @Override
            public void changed(ObservableValue value, Bounds oldBounds, Bounds newBounds) {
                // Keeps the indicator aligned with the scroll pane's left edge in scene
                // coordinates. When that edge sits at 0, as when no left panel is shown, a 5 pixel
                // offset keeps the label off the window border.
                double canvasPaneX = zoomScrollPane.localToScene(0f, 0f).getX();
                canvasPaneX = canvasPaneX == 0 ? 5 : canvasPaneX;
                workSessionIndicator.setTranslateX(canvasPaneX);
            }
        });
        //build step dropper
        StepDropper stepDropper = new StepDropper(canvas);
        stepDropper.setDisable(true);
        //build "plugins browser" menu
        VBox leftPanel = null;
        // The plugins menu and zoom control are created only in an editable environment. A
        // read-only editor therefore has no left panel, the zoom slider is not on screen, and the
        // plugins menu lookup in load() can come back empty.
        if (environment.isEditable()) {
            PluginsMenu pluginsMenu = new PluginsMenu();
            // Double.MIN_VALUE is the smallest positive double, so the menu may shrink to almost
            // zero width.
            pluginsMenu.setMinWidth(Double.MIN_VALUE);
            //Build left panel
            leftPanel = new VBox();
            leftPanel.setPrefWidth(250);
            leftPanel.setFillWidth(true);
            VBox.setVgrow(pluginsMenu, Priority.ALWAYS);
            leftPanel.getChildren().add(pluginsMenu);
            leftPanel.getChildren().add(zoomControl);   
        }
        mainContainer = new BorderPane();
        // The scene has no explicit size when this runs, so this is only a starting value; the
        // size listeners below keep it in step with the window.
        mainContainer.setPrefSize(scene.getWidth(), scene.getHeight());
        mainContainer.getStyleClass().add("main-container");
        mainContainer.setTop(controlBar);
        mainContainer.setCenter(zoomScrollPane);
        if (leftPanel != null) {
            mainContainer.setLeft(leftPanel);
        }  
        //build the final GUI tree
        root.getChildren().add(mainContainer);
        root.getChildren().add(stepDropper);
        root.getChildren().add(workSessionIndicator);
        // Scene lookups by id, such as for the save confirmation dialog, the overwrite dialog and
        // the id text field, see only nodes attached to the scene, so the dialogs must be in this
        // list to be found.
        root.getChildren().addAll(DialogManager.getDialogs());
        // A Group does not resize its children, so the border pane's preferred size is pushed from
        // the scene on every width or height change.
        scene.widthProperty().addListener(new ChangeListener<Number>() {
            @Override 
            public void changed(ObservableValue value, Number oldValue, Number newValue) {
                resizeMainContainer();
            }
        });
        scene.heightProperty().addListener(new ChangeListener<Number>() {
            @Override 
            public void changed(ObservableValue value, Number oldValue, Number newValue) {
                resizeMainContainer();
            }
        });
        //workaround for MacOSX
        if (Utils.isMacOS()) {
            //monitor the keyboard modifiers
            EventHandler<KeyEvent> keyModifiersMonitorHandler = new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent e) {
                    isShiftDownFix = e.isShiftDown();
                    isControlDownFix = e.isControlDown();
                }
            };
            // Both pressed and released events record the current flags, so releasing shift clears
            // isShiftDownFix again.
            scene.setOnKeyPressed(keyModifiersMonitorHandler);
            scene.setOnKeyReleased(keyModifiersMonitorHandler);
            
            EventHandler<MouseEvent> interceptHandler = new EventHandler<MouseEvent>() {
                // Guards against re-entry: firing the copy passes it back through this same
                // filter, which sees the flag set and lets the copy through untouched.
                boolean isEventCopyFired = false;
                @Override
                public void handle(MouseEvent e) {
                    try {
                        //ensures we don't loop on copied events
                        if (!isEventCopyFired) {
                            isEventCopyFired = true;
                            MouseEvent copy = new MouseEvent(e.getEventType(),
                                e.getSceneX(), e.getSceneY(), 
                                e.getScreenX(), e.getScreenY(), e.getButton(), e.getClickCount(), 
                                isShiftDownFix, isControlDownFix, e.isAltDown(), e.isMetaDown(), 
                                e.isPrimaryButtonDown(), 
                                e.isMiddleButtonDown(), e.isSecondaryButtonDown(),
                                e.isSynthesized(), e.isPopupTrigger(), e.isStillSincePress(), null);
                            //dispatch the copy event to the node 
                            MouseEvent.fireEvent(e.getTarget(), copy);
                            //consume the Apple's version of the event to prevent custom handlers to be fired twice
                            e.consume();
                            isEventCopyFired = false;
                        }
                    } catch(Exception ex) {
                        logger.config("Unable to copy mouse event due to: " + ex);
                    }
                }
            };
            // Event filters run before handlers, so nodes under the pointer see only the copied
            // press and release.
            scene.addEventFilter(MouseEvent.MOUSE_PRESSED, interceptHandler);
            scene.addEventFilter(MouseEvent.MOUSE_RELEASED, interceptHandler);
        }
    }
    
    /**
     * The dialog recenters itself whenever its local bounds change to a positive size, so it moves
     * to the middle once its content has been laid out.
     */
    private Dialog buildLoadingDialog() {
        //build dialog content
        Label infoLabel = new Label(
                VelsarioResourceBundle.getBundle().getString("gui.loading"));
        infoLabel.getStyleClass().add("dialog-label");
        infoLabel.setId("loading-label");
        infoLabel.setMaxWidth(Integer.MAX_VALUE);
        infoLabel.setPrefWidth(300);
        //create dialog
        loadingDialog = new Dialog();
        loadingDialog.setContent(infoLabel);
        loadingDialog.setId("loading-dialog");
        loadingDialog.boundsInLocalProperty().addListener(new ChangeListener<Bounds>(){
            @Override
            public void changed(ObservableValue value, Bounds oldBounds, Bounds newBounds) {
                if (newBounds.getMaxX() > 0 && newBounds.getMaxY() > 0) {
                    loadingDialog.positionAtCenter();
                }
            }
        });
        return loadingDialog;
    }
    
    /**
     * The label stays hidden until the first session is published. Each new session rebinds the
     * label text to that session's indicator property, replacing the previous binding.
     */
    private Label buildWorkSessionIndicator() {
        //build work session indicator
        final Label workSessionIndicator = new Label();
        workSessionIndicator.getStyleClass().add("work-session-indicator");
        workSessionIndicator.setVisible(false);

        //work session indicator listener
        workSessionProperty.addListener(new ChangeListener<WorkSession>() {
            @Override
            public void changed(ObservableValue value, WorkSession oldSession, 
                    WorkSession newSession) {
                if (newSession != null) {
                    workSessionIndicator.setVisible(true);
                    workSessionIndicator.textProperty().bind(newSession.indicatorProperty());
                }
            }
        });
        
        return workSessionIndicator;
    }

    /**
     * Validates the typed id, then saves under it directly. If the repository already has that id,
     * the dialog hides and opens the overwrite dialog, which reads the same text field by id.
     */
    private Dialog buildSaveAsDialog() {
        VBox contents = new VBox();
        contents.setPrefWidth(250);
        contents.getStyleClass().add("vbox");
        
        Label infoLabel = new Label(VelsarioResourceBundle.getBundle().getString("prompt.newId"));
        contents.getChildren().add(infoLabel);
        final Label invalidWorkflowNameLabel = new Label(
                VelsarioResourceBundle.getBundle().getString("gui.warning.invalidWorkflowName"));
        invalidWorkflowNameLabel.getStyleClass().add("error-message");
        invalidWorkflowNameLabel.setPrefWidth(contents.getPrefWidth());
        final TextField workflowIdTextField = new TextField();
        workflowIdTextField.setId("workflow-id-textfield");
        contents.getChildren().add(workflowIdTextField);

        final Dialog saveAsDialog = new Dialog();
        saveAsDialog.setTitle(new Label(VelsarioResourceBundle.getBundle().getString("operation.saveAs")));
        saveAsDialog.setContent(contents);
        saveAsDialog.setId("save-as-dialog");

        Button cancelButton = new Button(
                VelsarioResourceBundle.getBundle().getString("gui.cancel"));
        cancelButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                saveAsDialog.hide();
            }
        });
        Button okButton = new Button(
                VelsarioResourceBundle.getBundle().getString("gui.ok"));
        okButton.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                try {
                    String workflowId = workflowIdTextField.getText();
                    // An id must pass the shared parameter check and consist only of letters,
                    // digits, underscores and hyphens. my-flow_2 passes, while my flow or flow.xml
                    // shows the error label instead.
                    if (ParameterValidationUtils.isValidParameter(workflowId) && workflowId.matches("^[-\\w]+$")) {
                        // exists may throw IOException, which is caught below; then nothing is
                        // saved and the dialog stays open.
                        if (workflowRepository.exists(workflowId)) {
                            //show overwrite dialog
                            saveAsDialog.hide();
                            Dialog workflowOverwriteDialog = 
                                (Dialog)scene.lookup("#workflow-overwrite-dialog");
                            workflowOverwriteDialog.show();
                        } else {
                            //directly save the workflow without confirmation
                            workSession.getWorkflow().setId(workflowId);
                            workSession.save();
                            saveAsDialog.hide();
                        }
                    } else {
                        saveAsDialog.addErrorMessage(invalidWorkflowNameLabel);
                    }
                } catch(IOException ioe) {
                    logger.log(Level.WARNING, ioe.toString(), ioe);
                    DialogManager.showError(VelsarioResourceBundle.getBundle().
                            getString("error.file.save") + "\n" + ioe.getMessage());
                }
            }
        });
        saveAsDialog.addControlButton(cancelButton);
        saveAsDialog.addControlButton(okButton);
        
        return saveAsDialog;
    }

    /**
     * The caller does not keep the returned dialog; it is reached later only through its id in the
     * scene.
     */
    private Dialog buildWorkflowOverwriteDialog() {
        VBox contents = new VBox();
        contents.setPrefWidth(250);
        contents.getStyleClass().add("vbox");
        Label infoLabel = new Label(
                VelsarioResourceBundle.getBundle().getString("ask.overwrite"));
        contents.getChildren().add(infoLabel);
        final Dialog workflowOverwriteDialog = new Dialog();
        workflowOverwriteDialog.setTitle(new Label(
                VelsarioResourceBundle.getBundle().getString("title.workflowOverwrite")));
        workflowOverwriteDialog.setContent(contents);
        workflowOverwriteDialog.setId("workflow-overwrite-dialog");
        
        Button cancelButton = new Button(
                VelsarioResourceBundle.getBundle().getString("gui.cancel"));
        cancelButton.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                workflowOverwriteDialog.hide();
            }
        });
        Button okButton = new Button(
                VelsarioResourceBundle.getBundle().getString("gui.ok"));
        okButton.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                // Reads the id typed in the save-as dialog, which was validated and found to exist
                // in the repository before this dialog opened.
                TextField workflowIdTextBox = 
                    (TextField)scene.lookup("#workflow-id-textfield");
                workSession.getWorkflow().setId(workflowIdTextBox.getText());
                workSession.save();
                workflowOverwriteDialog.hide();
            }
        });
        workflowOverwriteDialog.addControlButton(cancelButton);
        workflowOverwriteDialog.addControlButton(okButton);
        return workflowOverwriteDialog;
    }

    /**
     * Shown by WorkSession.save after a successful write; buildScene sets it to auto-hide.
     */
    private Dialog buildSaveConfirmationDialog() {
        Label infoLabel = new Label(VelsarioResourceBundle.getBundle().getString("message.saved"));
        infoLabel.getStyleClass().add("dialog-label");
        infoLabel.setId("save-confirmation-label");
        infoLabel.setMaxWidth(Integer.MAX_VALUE);
        infoLabel.setPrefWidth(300);
        
        Dialog saveConfirmationDialog = new Dialog();
        saveConfirmationDialog.setTitle(new Label(
                VelsarioResourceBundle.getBundle().getString("gui.confirmation")));
        saveConfirmationDialog.setContent(infoLabel);
        saveConfirmationDialog.setId("save-confirmation-dialog");
        return saveConfirmationDialog;
    }

    /**
     * Opened by WorkSession.close when there are unsaved changes. Cancel only hides it, dropping
     * the pending action; do-not-save hides it and runs the stored callback.
     */
    private Dialog buildUnsavedChangesDialog() {
        Label unsavedChangesLabel = new Label(VelsarioResourceBundle.getBundle().getString("message.unsavedChanges"));
        unsavedChangesLabel.getStyleClass().add("dialog-label");
        unsavedChangesLabel.setId("unsaved-changes-label");
        unsavedChangesLabel.setPrefWidth(350);
        final Dialog unsavedChangesDialog = 
            new Dialog();
        unsavedChangesDialog.setTitle(new Label(
                VelsarioResourceBundle.getBundle().getString("gui.warning")));
        unsavedChangesDialog.setContent(unsavedChangesLabel);
        unsavedChangesDialog.setId("unsaved-changes-dialog");
        Button cancelButton = new Button(
                VelsarioResourceBundle.getBundle().getString("gui.cancel"));
        cancelButton.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                unsavedChangesDialog.hide();
            }
        });
        Button dontSaveButton = new Button(
                VelsarioResourceBundle.getBundle().getString("operation.doNotSave"));
        dontSaveButton.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                unsavedChangesDialog.hide();
                workSession.getOnClose().handle(new Event(EventType.ROOT));
            }
        });
        Button saveButton = new Button(
                VelsarioResourceBundle.getBundle().getString("operation.save"));
        // This button saves and hides the dialog without running the stored close callback, so the
        // pending new, open or close action does not continue from here.
        saveButton.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                workSession.save();
                unsavedChangesDialog.hide();
            }
        });
        unsavedChangesDialog.addControlButton(cancelButton);
        unsavedChangesDialog.addControlButton(dontSaveButton);
        unsavedChangesDialog.addControlButton(saveButton);
        
        return unsavedChangesDialog;
    }
    
    /* API methods */
    public void closeEditor() {
        Platform.runLater(new Runnable () {
            @Override
            public void run() {
                closeWorkSession(new EventHandler() {
                    @Override
                    public void handle(Event e) {
                        executeJS ("onCloseCallback()");
                    }
                });
            }
        });
    }
    
    /**
     * Closes the work session and then runs onClosed. Without an active work session there is
     * nothing to close first, so onClosed runs at once.
     */
    private void closeWorkSession(EventHandler onClosed) {
        if (workSession != null) {
            workSession.close(onClosed);
        } else {
            onClosed.handle(new Event(EventType.ROOT));
        }
    }

    /* getters */
    public WorkflowRepository getWorkflowRepository() {
        return workflowRepository;
    }

    public PluginRepository getPluginRepository() {
        return pluginRepository;
    }
    
    public VelsarioEnvironment getEnvironment() {
        return environment;
    }

    public Scene getScene() {
        return scene;
    }

    /**
     * Joins the throwable's string form and its stack frames, one per line, then appends the same
     * for each cause down the chain, giving a single log message.
     */
    private String formatStackTrace(Throwable t) {
        StringBuilder stackTraceSb = new StringBuilder();
        stackTraceSb.append(t.toString());
        for (StackTraceElement ste : t.getStackTrace()) {
            stackTraceSb.append("\n").append(ste.toString());
        }
        Throwable cause = t;
        while((cause = cause.getCause()) != null) {
            stackTraceSb.append(cause.toString());
            for (StackTraceElement ste : cause.getStackTrace()) {
                stackTraceSb.append("\n").append(ste.toString());
            }
        }
        return stackTraceSb != null ? stackTraceSb.toString() : null;
    }

    /**
     * Starts the load chain and is meant to be called once after construction. The repository
     * reload runs on a new background thread. The state listener runs on the JavaFX application
     * thread, where the menu is filled and the workflow load is started.
     */
    public void load() {
        //background task for loading available plugins
        final Task pluginsLoaderTask = new Task<Collection>() {
            @Override
             protected Collection call() 
                     throws InterruptedException
            {
                // call may only throw InterruptedException, so any other failure is wrapped in one
                // with the original as its cause; this puts the task into the FAILED state.
                try {
                    pluginRepository.reload();
                    return pluginRepository.getPlugins();
                } catch(Exception ioe) {
                    InterruptedException ie = new InterruptedException(ioe.toString());
                         ie.initCause(ioe);
                         throw ie;
                }
             }
        };
        //plugins load state listener
        pluginsLoaderTask.stateProperty().addListener(new ChangeListener<Worker.State>() {
            @Override
            public void changed(ObservableValue<? extends Worker.State> observableValue, 
                    Worker.State oldState, Worker.State newState) {
                if (newState == Worker.State.SUCCEEDED) {
                    logger.config("Plugins were loaded!");
                    //pre-load plugins icons
                    for (Object plugin : pluginRepository.getPlugins()) {
                        PluginCell.getIcon(((Plugin)plugin).getName());
                    }
                    //set the plugins in the plugins menu
                    PluginsMenu pluginsMenu = 
                        (PluginsMenu)scene.lookup("#plugins-menu");
                    if (pluginsMenu != null) {
                         pluginsMenu.setPlugins(pluginRepository.getPlugins());
                    }
                    // The workflow loads only after the plugins succeed. On plugin failure the
                    // loading dialog closes and no session is started.
                    loadWorkflow();
                } else if (newState == Worker.State.FAILED) {
                    logger.warning("Unable to load plugins due to: " + 
                            formatStackTrace(pluginsLoaderTask.getException()));
                    loadingDialog.hide();
                    DialogManager.showError("Could not load plug-ins!");
                }
            }
        });
        //start a new thread for plugins loading
        new Thread(pluginsLoaderTask).start();
    }
    
    /**
     * Creates a new workflow or reads an existing one under the environment's workflow id on a
     * background thread; the loading dialog is hidden on either outcome.
     */
    private void loadWorkflow() {
        //load workflow in a new thread
        final Task workflowLoaderTask = new Task<Workflow>() {
            @Override
             protected Workflow call() throws InterruptedException {
                 try {
                     Workflow workflow = null;
                     if (environment.isNew()) {
                         workflow = workflowRepository.create(environment.getWorkflowId());
                     } else {
                         workflow = workflowRepository.read(environment.getWorkflowId());
                     }
                     return workflow;
                 } catch(Exception iox) {
                    InterruptedException ie = new InterruptedException(
                        iox.toString());
                    ie.initCause(iox);
                    throw ie;
             }
            }
        };
        
        workflowLoaderTask.stateProperty().addListener(new ChangeListener<Worker.State>() {
            @Override
            public void changed(ObservableValue<? extends Worker.State> observableValue, 
                    Worker.State oldState, Worker.State newState) {
                if (newState == Worker.State.SUCCEEDED) {
                    loadingDialog.hide();
                    Workflow workflow = (Workflow)workflowLoaderTask.getValue();
                    startWorkSession(workflow);
                } else if (newState == Worker.State.FAILED) {
                    loadingDialog.hide();
                    logger.warning(
                        "Can't load workflow due to: " + formatStackTrace(workflowLoaderTask.getException()));
                    // Because of the wrapping in call, the cause is the repository's own
                    // exception. A missing file falls back to a new workflow with the same id, a
                    // SAX parse error reports bad XML, and anything else gets the generic load
                    // error with no session started.
                    Throwable cause = workflowLoaderTask.getException().getCause();
                    if (cause instanceof FileNotFoundException) {
                        logger.info("Workflow: " + environment.getWorkflowId() + " is missing!");
                        //Display message
                        DialogManager.showWarning(
                                VelsarioResourceBundle.getBundle().
                                    getString("error.file.exist"));
                        //start with a newly created workflow instead
                        Workflow workflow = workflowRepository.create(environment.getWorkflowId());
                        startWorkSession(workflow);
                    } else if (cause instanceof SAXParseException) {
                        DialogManager.showError(
                                VelsarioResourceBundle.getBundle().
                                    getString("error.file.xml.syntax"));
                    } else {
                        //Display message
                        DialogManager.showError(
                                VelsarioResourceBundle.getBundle().
                                    getString("error.workflow.load"));
                    }
                }
            }
        });
        //start workflow loading background task
        new Thread(workflowLoaderTask).start();
    }
    
    /**
     * The web context comes from the application class. Without it the call is only logged at
     * config level, so the page callbacks are skipped rather than failing.
     */
    private void executeJS(String js) {
        JSObject jsWin = WorkflowEditorApplication.getWebContext();
        if (jsWin != null) {
            jsWin.eval(js);
        } else {
           logger.config("Unable to exectute JS:" + js + " due to missing WebContext!");
        }
    }
    
    private void resizeMainContainer() {
        mainContainer.setPrefSize(scene.getWidth(), scene.getHeight());
        mainContainer.requestLayout();
    }
    
    /**
     * Replaces the current session, publishes it so the indicator rebinds, warns when the workflow
     * came back with warnings, and finally tells the page the workflow is loaded.
     */
    private void startWorkSession(Workflow workflow) {
        workSession = new WorkSession(workflow);
        workSessionProperty.setValue(workSession);
        // Any non-empty warnings list produces the same single missing-plugin warning, however
        // many entries it has.
        if (workflow.getWarnings() != null && !workflow.getWarnings().isEmpty()) {
            DialogManager.showWarning(VelsarioResourceBundle.getBundle().
                getString("gui.warning.missingPlugin"));
        }
        executeJS ("onWorkflowLoaded()");
    }

    /**
     * Raw-typed access to the session holder for subclasses and classes in this package.
     */
    protected ObjectProperty workSessionProperty() {
        return workSessionProperty;
    }
}
