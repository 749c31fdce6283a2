/*
 * Starts the JavaFX editor in the browser profile against a local HTTP server that serves a fresh
 * site copy for each test. Tests cover loading plugins and workflows, saving and the error dialogs
 * for refused saves, the save-as check for an existing id, step editor options from the server,
 * and image export. startBrowser puts the three profile arguments that point at a given server in
 * front of the caller's arguments, starts a scene through EditorHarness and waits for the workflow
 * indicator before returning. canvas, indicator and assertMessage are shared with
 * StandaloneEditorTest.
 */
package net.velsario.workflow.gui.javafx2;

import static net.velsario.workflow.gui.javafx2.EditorHarness.*;
import static net.velsario.workflow.gui.javafx2.StandaloneEditorTest.assertMessage;
import static net.velsario.workflow.gui.javafx2.StandaloneEditorTest.canvas;
import static net.velsario.workflow.gui.javafx2.StandaloneEditorTest.indicator;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.Scene;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import net.velsario.server.VelsarioServer;
import net.velsario.workflow.gui.javafx2.canvas.StepNode;

/**
 * The editor in the browser profile against the stand-in Velsario server.
 */
class BrowserProfileTest {

    @TempDir
    Path folder;

    Path site;
    HttpServer server;

    @BeforeEach
    void startServer() throws Exception {
        site = copySite(folder);
        server = VelsarioServer.start(0, site, false);
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    /**
     * The caller's arguments are copied from index 3 on, after the fixed ones;
     * ("--workflow-id=sample") gives four arguments.
     */
    static Scene startBrowser(HttpServer server, String... args) throws Exception {
        String[] all = new String[args.length + 3];
        System.arraycopy(args, 0, all, 3, args.length);
        all[0] = "--profile=browser";
        all[1] = "--imp_docbase=http://127.0.0.1:" + server.getAddress().getPort() + "/";
        all[2] = "--workflowCallbackUri=workflow";
        Scene scene = start(all);
        // Returns only once the indicator is visible, so callers work with a started editor.
        waitFor(() -> indicator(scene).isVisible());
        return scene;
    }

    @Test
    void startsWithPluginsAndWorkflowFromTheServer() throws Exception {
        Scene scene = startBrowser(server, "--workflow-id=sample");
        // The indicator shows the workflow id followed by its label in brackets.
        assertEquals("sample[Sample workflow]", indicator(scene).getText());
        PluginsMenu menu = lookup(scene, "#plugins-menu");
        assertEquals(3, fx(() -> ((ListView) menu.getPanes().get(0).getContent()).getItems().size()));
        // getStepNodes can hold other node kinds, so only StepNode entries are counted.
        waitFor(() -> canvas(scene).getStepNodes().stream().filter(n -> n instanceof StepNode).count() == 3);

        // A second editor on the same server; for an unknown id the indicator shows only the id,
        // and a warning dialog with the key error.file.exist appears.
        Scene missing = startBrowser(server, "--workflow-id=nothing");
        assertEquals("nothing", indicator(missing).getText());
        assertMessage(missing, "#warning-dialog", "error.file.exist");
    }

    @Test
    void savesToTheServerAndShowsItsRefusals() throws Exception {
        Scene scene = startBrowser(server, "--workflow-id=sample");
        run(() -> canvas(scene).getWorkflow().getStep("3").moveTo(7, 2));
        click(scene.getRoot(), "Save");
        assertEquals("sample[Sample workflow]", indicator(scene).getText());
        // The moved position must reach the site copy through the server.
        assertTrue(Files.readString(data(site).resolve("sample.xml")).contains("<position column=\"7\" row=\"2\"/>"));

        // A directory in place of blocked.xml makes the server unable to store the file; new=yes
        // keeps the editor from loading it first.
        Files.createDirectory(data(site).resolve("blocked.xml"));
        Scene blocked = startBrowser(server, "--workflow-id=blocked", "--new=yes");
        click(blocked.getRoot(), "Save");
        assertMessage(blocked, "#error-dialog", "error.file.save");
        // The dialog includes the server's own refusal text.
        assertTrue(fx(() -> ((Label) blocked.lookup("#error-dialog").lookup(".dialog-label")).getText()).contains("Cannot store workflow blocked"));

        // A second server started with true reports a lost login, which the editor shows with the
        // bundle's error.sessionExpired text. The finally block stops it even when an assertion
        // fails.
        HttpServer lostLogin = VelsarioServer.start(0, site, true);
        try {
            Scene expired = startBrowser(lostLogin, "--workflow-id=sample");
            click(expired.getRoot(), "Save");
            assertMessage(expired, "#error-dialog", "error.file.save");
            assertTrue(fx(() -> ((Label) expired.lookup("#error-dialog").lookup(".dialog-label")).getText())
                    .contains(VelsarioResourceBundle.getBundle().getString("error.sessionExpired")));
        } finally {
            lostLogin.stop(0);
        }
    }

    @Test
    void saveAsAsksTheServerWhetherTheIdExists() throws Exception {
        // A minimal workflow file, so the server reports that the id "other" exists.
        Files.writeString(data(site).resolve("other.xml"), "<workflow id=\"other\"/>");
        Scene scene = startBrowser(server, "--workflow-id=sample");
        click(scene.getRoot(), "Save as");
        run(() -> ((TextField) scene.lookup("#workflow-id-textfield")).setText("other"));
        click(lookup(scene, "#save-as-dialog"), "OK");
        // The overwrite question appears because the server said the id exists; Cancel closes it
        // without saving.
        assertTrue(lookup(scene, "#workflow-overwrite-dialog").isVisible());
        click(lookup(scene, "#workflow-overwrite-dialog"), "Cancel");

        click(scene.getRoot(), "Save as");
        run(() -> ((TextField) scene.lookup("#workflow-id-textfield")).setText("copy"));
        click(lookup(scene, "#save-as-dialog"), "OK");
        // The copy is written under its new id.
        assertTrue(Files.readString(data(site).resolve("copy.xml")).contains("<workflow id=\"copy\">"));
    }

    @Test
    void theStepEditorTakesItsOptionsFromTheServer() throws Exception {
        Scene scene = startBrowser(server, "--workflow-id=sample");
        Dialog editor = lookup(scene, "#step-editor-dialog");
        // Opens the editor for the first node with the step style class.
        run(() -> ((StepNode) scene.lookup(".step")).edit());
        // The dialog content arrives after the server answers, so the test waits for the role
        // control as well as for visibility.
        waitFor(() -> editor.isVisible() && editor.lookup("#role") != null);
        ChoiceBox role = lookup(scene, "#role");
        assertEquals(5, fx(() -> role.getItems().size()));
        assertEquals("Editor in chief", fx(role::getValue));
    }

    @Test
    void exportsThroughTheFileSaveService() throws Exception {
        // The exported image is expected in the user's home folder, so it is pointed at the
        // temporary folder.
        System.setProperty("user.home", folder.toString());
        Scene scene = startBrowser(server, "--workflow-id=sample");
        click(scene.getRoot(), "Export to image");
        assertTrue(Files.size(folder.resolve("sample.png")) > 0);
    }
}
