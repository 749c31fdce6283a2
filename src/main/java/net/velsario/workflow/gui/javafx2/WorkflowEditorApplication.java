package net.velsario.workflow.gui.javafx2;

import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.control.TextArea;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import net.velsario.workflow.data.persistence.FilePluginRepository;
import net.velsario.workflow.data.persistence.FileWorkflowRepository;
import net.velsario.workflow.data.persistence.NetWorkflowRepository;
import net.velsario.workflow.data.persistence.OptimizedNetPluginRepository;
import net.velsario.workflow.data.persistence.PluginRepository;
import net.velsario.workflow.data.persistence.URLUtils;
import net.velsario.workflow.data.persistence.WorkflowRepository;
import net.velsario.workflow.model.ParamConstants;
import net.velsario.workflow.model.VelsarioEnvironment;
import net.velsario.workflow.model.SystemException;
import net.velsario.workflow.model.util.ParameterValidationUtils;

import netscape.javascript.JSObject;

/**
 * The entrance point to the Velsario Workflow JavaFX 2 Editor.
 * <p/>
 * When running inside a browser the plugin and workflow repositories, the
 * resource bundle and the assets are loaded over the network from the
 * workflow callback URL. When running as a standalone application they are
 * loaded from the directory given by the <code>velsario-site</code> parameter.
 */
public class WorkflowEditorApplication extends Application {

    private static final Logger logger = Logger.getLogger(WorkflowEditorApplication.class.getName());
    private WorkflowEditor workflowEditor;
    private VelsarioEnvironment environment;
    private PluginRepository pluginRepository;
    private WorkflowRepository workflowRepository;
    public static String FILE_SEPARATOR = System.getProperty("file.separator");

    /**
     * Launches the JavaFX runtime, which constructs this class and calls start on the FX
     * application thread.
     */
    public static void main(String[] args) {
        logger.config("Arguments: " + Arrays.toString(args));
        launch(WorkflowEditorApplication.class, args);
    }

    @Override
    public void start(Stage primaryStage) {
        try {
            // Raw parameters are logged at finest level only, so they appear only when detailed
            // logging is enabled.
            logger.finest("Found parameters: " + getParameters().getRaw().size());
            for (String key : getParameters().getRaw()) {
                logger.finest("Found value: " + key);
            }

            // Must run first, because every later step depends on whether the environment reports
            // an embedded (browser) deployment.
            environment = resolveEnvironment();

            // now determine this is standalone or browser deployment.
            if (environment.isEmbed()) {
                logger.config("RUNNING IN A BROWSER!");
                // first initialize the repositories.
                try {
                    // In the browser, the plugin and workflow repositories, the resource bundle
                    // and the assets all come from the workflow callback URL.
                    this.pluginRepository = new OptimizedNetPluginRepository(
                            environment.getWorkflowCallbackURL(),
                            environment.getDocBaseURL(),
                            environment.getRealm(),
                            environment.getVendor(),
                            environment.getOwner());
                    this.workflowRepository = new NetWorkflowRepository(
                            environment.getWorkflowCallbackURL(),
                            pluginRepository);
                    VelsarioResourceBundle.initVelsarioBundle(
                            environment.getWorkflowCallbackURL(),
                            environment.getLocale());
                    AssetLibrary.initialize(this.getHostServices().getCodeBase());
                } catch (MalformedURLException mfurle) {
                    // Wrapped so the outer catch shows it in the error pane like any other startup
                    // failure.
                    throw new SystemException("Invalid Callback URLs", mfurle);
                }
            } else {
                // standalone mode.
                logger.config("RUNNING AS A STANDALONE APP!");
                // first initialize the repositories.
                if (!ParameterValidationUtils.isValidParameter(environment.getParameter("velsario-site"))) {
                    // Standalone mode cannot build any repository without the site directory, so
                    // startup stops here and the error pane is shown.
                    throw new SystemException("Can't locate Velsario Site dir! Please, define the 'velsario-site' parameter!");
                }
                // Repository paths are joined with "/" rather than FILE_SEPARATOR.
                String pluginRepoPath = new StringBuffer(environment
                        .getParameter("velsario-site"))
                        .append("/grid/velsario/workflow/stepdefs").toString();
                this.pluginRepository = new FilePluginRepository(pluginRepoPath);
                String workflowRepoPath = new StringBuffer(environment
                        .getParameter("velsario-site"))
                        .append("/grid/velsario/workflow/data").toString();
                this.workflowRepository = new FileWorkflowRepository(
                        workflowRepoPath, pluginRepository);
                VelsarioResourceBundle.initLocalBundle(environment.getLocale());
                // hard-coded local document base for the assets, unless imp_docbase points elsewhere.
                String docBase = "file:////home/developer/fx_workflow_editor/javafx2.2-editor/nbproject/dist";
                if (environment.getParameter(ParamConstants.DOCBASE_URL_PARAM_NAME) != null) {
                    docBase = environment.getParameter(ParamConstants.DOCBASE_URL_PARAM_NAME);
                }
                AssetLibrary.initialize(docBase);
            }
            // Both branches have initialized the repositories, the resource bundle and
            // AssetLibrary by this point, and the editor relies on all of them.
            workflowEditor = new WorkflowEditor(this, pluginRepository,
                    workflowRepository, environment);

            primaryStage.setTitle("Velsario FX Workflow Editor");
            primaryStage.setScene(workflowEditor.getScene());

            // Only a standalone window gets a fixed 900x600 size. In the browser the hosting page
            // decides the size.
            if (!workflowEditor.getEnvironment().isEmbed()) {
                primaryStage.setWidth(900);
                primaryStage.setHeight(600);
            }
            primaryStage.show();
            // Resolved against AssetLibrary's resources base, so it must come after
            // AssetLibrary.initialize in either branch.
            workflowEditor.getScene().getStylesheets().add(URLUtils.addPath(AssetLibrary.getResourcesBase(), "/skin/main.css"));
            /**
             * After the editor scene is loaded: notify the hosting page.
             */
            JSObject jsWin = getWebContext();
            // A web context exists only when hosted in a page. The page is told the scene is up
            // before workflowEditor.load() runs.
            if (jsWin != null) {
                // we are definitely in a browser!
                jsWin.eval("onSceneLoaded();");
            }
            workflowEditor.load();
        } catch (Exception e) {
            /**
             * And if anything goes wrong: notify the hosting page as well.
             */
            JSObject jsWin = getWebContext();
            // The page gets the same callback on failure, so it is notified whether startup
            // succeeds or not.
            if (jsWin != null) {
                // we are definitely in a browser!
                jsWin.eval("onSceneLoaded();");
            }
            // offer an error pane!
            StackPane root = new StackPane();
            // Any startup exception replaces the editor with a read-only error report. The
            // exception is not rethrown, so the window stays open.
            Scene fallbackScene = new Scene(root, Color.WHITE);
            TextArea reportArea = new TextArea();
            root.getChildren().add(reportArea);
            reportArea.setText(Utils.reportErrorMessage(e));
            logger.warning(Utils.reportErrorMessage(e));
            primaryStage.setTitle("Velsario FX Workflow Editor");
            primaryStage.setScene(fallbackScene);
            primaryStage.show();
        }
    }

    /**
     * No browser plug-in hosts the editor any more, so there is no hosting page to call.
     */
    static JSObject getWebContext() {
        return null;
    }

    public WorkflowEditor getWorkflowEditor() {
        return workflowEditor;
    }

    /**
     * Builds the environment from the named parameters. Running inside a web page forces the
     * "browser" profile, whatever was passed.
     */
    private VelsarioEnvironment resolveEnvironment() {
        logger.config("CODEBASE: " + this.getHostServices().getCodeBase()
                + "; DOCUMENTBASE: " + this.getHostServices().getDocumentBase());

        /**
         * Resolve the environment.
         */
        HashMap context = new HashMap(getParameters().getNamed());
        if (getWebContext() != null) {
            // override the profile parameter as "browser".
            context.put("profile", "browser");
        }
        VelsarioEnvironment environment = new VelsarioEnvironment(context);
        return environment;
    }
}
