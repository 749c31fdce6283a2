/*
 * Each test starts a fresh editor through the harness on a temporary copy of the sample site and
 * drives it by firing buttons, setting controls and, for zoom and pan, moving a Robot. It then
 * checks the scene, the messages WorkflowEditor logs, and the files written into the copy. Every
 * call to start hides the windows of earlier editors and replaces the static application, so
 * lookups and closeEditor act on the editor started last. The helpers at the end wait until a
 * sample workflow is fully drawn, and compare a dialog's text with a bundle message.
 */
package net.velsario.workflow.gui.javafx2;

import static net.velsario.workflow.gui.javafx2.EditorHarness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Slider;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.robot.Robot;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TitledPane;
import javafx.scene.image.ImageView;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.velsario.workflow.gui.javafx2.canvas.WorkflowCanvas;
import net.velsario.workflow.gui.javafx2.canvas.StepNode;
import net.velsario.workflow.gui.javafx2.canvas.connection.ConnectionNode;
import net.velsario.workflow.model.Plugin;

/**
 * The editor in the standalone profile, started on a copy of the sample site.
 */
class StandaloneEditorTest {

    /**
     * JUnit creates a new directory for each test, so files saved or exported by one test never
     * show up in another.
     */
    @TempDir
    Path folder;

    /**
     * As the tests read it, the indicator shows the workflow id, the label in brackets when there
     * is one, and " *" while there are unsaved changes.
     */
    static Label indicator(Scene scene) throws Exception {
        return lookup(scene, ".work-session-indicator");
    }

    @Test
    void startsWithThePaletteAndTheWorkflowDrawn() throws Exception {
        // start returns once application.start has run, while the workflow may still be loading,
        // so the checks wait for the indicator first.
        Scene scene = start("--workflow-id=sample", "--velsario-site=" + copySite(folder));
        waitFor(() -> "sample[Sample workflow]".equals(indicator(scene).getText()));
        assertFalse(lookup(scene, "#loading-dialog").isVisible());

        PluginsMenu menu = lookup(scene, "#plugins-menu");
        List<String> panes = new ArrayList<String>();
        for (TitledPane pane : menu.getPanes()) {
            panes.add(pane.getText());
        }
        assertEquals(List.of("All", "Control", "Images", "Interactive"), panes);
        List<String> palette = new ArrayList<String>();
        // The "All" pane is a ListView of Plugin items, and their labels are compared in list
        // order.
        for (Object plugin : ((ListView) menu.getPanes().get(0).getContent()).getItems()) {
            palette.add(((Plugin) plugin).getLabel().get(null));
        }
        assertEquals(List.of("Archive", "Convert images", "Review"), palette);

        WorkflowCanvas canvas = lookup(scene, "#workflow-canvas");
        // Only StepNode and ConnectionNode entries are counted: the sample yields three steps and
        // two connections, although the connection list holds three entries once routed.
        waitFor(() -> canvas.getStepNodes().stream().filter(n -> n instanceof StepNode).count() == 3
                && canvas.getConnectionNodes().stream().filter(n -> n instanceof ConnectionNode).count() == 2);
        ImageView icon = lookup(scene, ".icon");
        waitFor(() -> icon.getImage().getUrl().endsWith("/images/Null.png"));

        // a cell that turns empty keeps nothing of its last plugin
        ListView list = (ListView) menu.getPanes().get(0).getContent();
        // The removal, layout() and the check all run in one JavaFX call, so the cells are updated
        // before the assertion looks at them.
        assertTrue(fx(() -> {
            list.getItems().remove(2);
            list.layout();
            return list.lookupAll(".list-cell").stream().allMatch(cell -> !((ListCell) cell).isEmpty() || ((ListCell) cell).getGraphic() == null);
        }));
    }

    @Test
    void withoutSiteOrWorkflowIdTheErrorPaneIsShown() throws Exception {
        // No waitFor is used here, so the error pane with its text area must already be in the
        // scene when start returns.
        Scene noSite = start("--workflow-id=sample");
        assertTrue(fx(() -> ((TextArea) noSite.lookup(".text-area")).getText()).contains("velsario-site"));
        Scene noId = start("--velsario-site=" + copySite(folder));
        assertTrue(fx(() -> ((TextArea) noId.lookup(".text-area")).getText()).contains("workflow-id"));
        // The error pane replaces the editor, so no canvas exists.
        assertNull(lookup(noId, "#workflow-canvas"));
    }

    @Test
    void opensMissingNewAndMalformedWorkflows() throws Exception {
        // broken.xml is cut off after an open tag. gone.xml is the sample with its Archive step
        // pointing at an unknown plugin and its id changed.
        Path site = copySite(folder);
        Files.writeString(data(site).resolve("broken.xml"), "<workflow id=\"broken\"><steps>");
        Files.writeString(data(site).resolve("gone.xml"), Files.readString(data(site).resolve("sample.xml"))
                .replace("<plugin-ref>Archive</plugin-ref>", "<plugin-ref>Gone</plugin-ref>").replace("\"sample\"", "\"gone\""));

        // For an id with no file, the indicator shows the bare id without a label, and a warning
        // reports error.file.exist.
        Scene missing = start("--workflow-id=nothing", "--velsario-site=" + site);
        waitFor(() -> "nothing".equals(indicator(missing).getText()));
        assertMessage(missing, "#warning-dialog", "error.file.exist");

        // --new=yes starts an empty workflow under an id whose file exists, so zero steps are
        // drawn.
        Scene fresh = start("--workflow-id=sample", "--new=yes", "--velsario-site=" + site);
        waitFor(() -> "sample".equals(indicator(fresh).getText()));
        assertEquals(0L, fx(() -> canvas(fresh).getStepNodes().stream().filter(n -> n instanceof StepNode).count()));

        // The handler must be attached before the editor logs. logOf also lowers the logger's
        // level to CONFIG so the handler receives the messages.
        List<String> log = logOf(WorkflowEditor.class);
        Scene malformed = start("--workflow-id=broken", "--velsario-site=" + site);
        assertMessage(malformed, "#error-dialog", "error.file.xml.syntax");
        // A hidden indicator means no work session is open.
        assertFalse(indicator(malformed).isVisible());
        // without a work session, New and closing hand over to the page at once
        click(malformed.getRoot(), "New");
        // No wait is needed because click fires the button on the JavaFX thread and returns after
        // the handler ran.
        assertTrue(log.stream().anyMatch(m -> m.contains("onNewButtonClicked()")));
        application.getWorkflowEditor().closeEditor();
        // closeEditor is called from the test thread, so its log message may come later and is
        // waited for.
        waitFor(() -> log.stream().anyMatch(m -> m.contains("onCloseCallback()")));

        Scene unknownPlugin = start("--workflow-id=gone", "--velsario-site=" + site);
        waitFor(() -> "gone[Sample workflow]".equals(indicator(unknownPlugin).getText()));
        assertMessage(unknownPlugin, "#warning-dialog", "gui.warning.missingPlugin");
        // The step that refers to the unknown plugin is dropped: the sample draws three steps,
        // gone.xml draws two.
        assertEquals(2L, fx(() -> canvas(unknownPlugin).getStepNodes().stream().filter(n -> n instanceof StepNode).count()));
    }

    @Test
    void readOnlyDisablesNewSaveAsAndExportAndHidesThePalette() throws Exception {
        // --editable=no disables New, Save as and Export, while Save stays enabled.
        Scene scene = start("--workflow-id=sample", "--editable=no", "--velsario-site=" + copySite(folder));
        assertTrue(button(scene.getRoot(), "New").isDisabled());
        assertTrue(button(scene.getRoot(), "Save as").isDisabled());
        assertTrue(button(scene.getRoot(), "Export to image").isDisabled());
        assertFalse(button(scene.getRoot(), "Save").isDisabled());
        // In read-only mode the palette and zoom control are left out of the scene, not just
        // disabled.
        assertNull(lookup(scene, "#plugins-menu"));
        assertNull(lookup(scene, ".zoom-control"));
    }

    @Test
    void theLabelDialogEditsLabelsPerLocale() throws Exception {
        Path site = copySite(folder);
        Scene scene = startSample(site);
        click(scene.getRoot(), "Label");
        // The dialog is part of the scene from the start; the Label button only makes it visible.
        Dialog dialog = lookup(scene, "#label-dialog");
        assertTrue(dialog.isVisible());
        run(() -> {
            LocaleComboBox locales = (LocaleComboBox) dialog.lookup(".combo-box");
            // The combo opens on English and also offers the editor's default locale.
            assertEquals(Locale.ENGLISH, locales.getLocale());
            assertTrue(locales.getItems().contains(VelsarioResourceBundle.VELSARIO_DEFAULT_LOCALE));
            ((TextField) dialog.lookup(".text-field")).setText("Review flow");
            // Switching to German swaps the field to the German label of the sample. The English
            // text typed before is kept for English, as the saved XML shows.
            locales.getSelectionModel().select(Locale.GERMAN);
            assertEquals("Beispiel", ((TextField) dialog.lookup(".text-field")).getText());
            ((TextField) dialog.lookup(".text-field")).setText("Prüfablauf");
        });
        click(dialog, "OK");
        // Confirming applies the English label to the indicator and marks the workflow as changed.
        assertEquals("sample[Review flow] *", indicator(scene).getText());
        click(scene.getRoot(), "Save");
        String xml = Files.readString(data(site).resolve("sample.xml"));
        assertTrue(xml.contains("<label xml:lang=\"en\">Review flow</label>"));
        assertTrue(xml.contains("<label xml:lang=\"de\">Prüfablauf</label>"));
    }

    @Test
    void savesAndConfirmsOrReportsTheFailure() throws Exception {
        Path site = copySite(folder);
        Scene scene = startSample(site);
        // Moving a step is enough to mark the workflow as changed.
        run(() -> canvas(scene).getWorkflow().getStep("3").moveTo(7, 2));
        assertEquals("sample[Sample workflow] *", indicator(scene).getText());
        click(scene.getRoot(), "Save");
        // A successful save clears the " *" and shows a confirmation dialog. That dialog hides
        // itself later, which the wait below checks.
        assertEquals("sample[Sample workflow]", indicator(scene).getText());
        assertTrue(lookup(scene, "#save-confirmation-dialog").isVisible());
        assertTrue(Files.readString(data(site).resolve("sample.xml")).contains("<position column=\"7\" row=\"2\"/>"));
        waitFor(() -> !scene.lookup("#save-confirmation-dialog").isVisible());

        // A directory named blocked.xml makes the write of that file fail. The editor then shows
        // error.file.save and no confirmation.
        Files.createDirectory(data(site).resolve("blocked.xml"));
        Scene blocked = start("--workflow-id=blocked", "--new=yes", "--velsario-site=" + site);
        waitFor(() -> indicator(blocked).isVisible());
        click(blocked.getRoot(), "Save");
        assertMessage(blocked, "#error-dialog", "error.file.save");
        assertFalse(lookup(blocked, "#save-confirmation-dialog").isVisible());
    }

    @Test
    void savesAsANewIdRefusesAnInvalidOneAndAsksBeforeOverwriting() throws Exception {
        Path site = copySite(folder);
        Files.writeString(data(site).resolve("other.xml"), "<workflow id=\"other\"/>");
        Scene scene = startSample(site);
        // The Save as dialog and its id field are looked up once and reused across the opens
        // below, which works because they stay in the scene.
        Dialog saveAs = lookup(scene, "#save-as-dialog");
        TextField id = lookup(scene, "#workflow-id-textfield");

        click(scene.getRoot(), "Save as");
        // An id with a space is refused: the dialog stays open and shows an error message.
        run(() -> id.setText("my flow"));
        click(saveAs, "OK");
        assertTrue(fx(() -> saveAs.isVisible() && saveAs.lookup(".error-message") != null));

        run(() -> id.setText("copy-1"));
        click(saveAs, "OK");
        // A valid new id closes the dialog, writes copy-1.xml with that id, and switches the
        // indicator to it.
        assertFalse(saveAs.isVisible());
        assertEquals("copy-1[Sample workflow]", indicator(scene).getText());
        assertTrue(Files.readString(data(site).resolve("copy-1.xml")).contains("<workflow id=\"copy-1\">"));

        Dialog overwrite = lookup(scene, "#workflow-overwrite-dialog");
        click(scene.getRoot(), "Save as");
        run(() -> id.setText("other"));
        click(saveAs, "OK");
        // An id whose file already exists opens the overwrite dialog. Cancel leaves the file
        // untouched, as the next check shows.
        assertTrue(overwrite.isVisible());
        click(overwrite, "Cancel");
        assertEquals("<workflow id=\"other\"/>", Files.readString(data(site).resolve("other.xml")));

        // The id field still holds "other", so OK asks again about overwriting. This time OK
        // replaces other.xml with the workflow's content.
        click(scene.getRoot(), "Save as");
        click(saveAs, "OK");
        click(overwrite, "OK");
        assertFalse(overwrite.isVisible());
        assertTrue(Files.readString(data(site).resolve("other.xml")).contains("<plugin-ref>Archive</plugin-ref>"));
    }

    @Test
    void exportsTheCanvasAsPngIntoTheHomeFolderAndRestoresTheView() throws Exception {
        // Pointing user.home at the temp folder makes the export land in a file the test can read.
        System.setProperty("user.home", folder.toString());
        Scene scene = startSample(copySite(folder));
        Slider zoom = lookup(scene, ".slider");
        run(() -> zoom.setValue(0.7));
        click(scene.getRoot(), "Export to image");
        BufferedImage image = ImageIO.read(folder.resolve("sample.png").toFile());
        // The expected size is 3675 by 2100 pixels, with the slider at 0.7, so the image size does
        // not follow the current zoom.
        assertEquals(35 * 70 * 1.5, image.getWidth());
        assertEquals(20 * 70 * 1.5, image.getHeight());
        // After exporting, the slider is back at the zoom set before.
        assertEquals(0.7, zoom.getValue(), 0.001);
    }

    @Test
    void newOpenAndCloseAskAboutUnsavedChangesThenHandOverToThePage() throws Exception {
        List<String> log = logOf(WorkflowEditor.class);
        Scene scene = startSample(copySite(folder));
        Dialog unsaved = lookup(scene, "#unsaved-changes-dialog");

        // Without changes, Open goes straight to its handler and no unsaved-changes dialog
        // appears.
        click(scene.getRoot(), "Open");
        assertFalse(unsaved.isVisible());
        assertTrue(log.stream().anyMatch(m -> m.contains("onOpenButtonClicked()")));

        // This change makes New ask first. Cancel keeps the handler from running, and "Don't save"
        // lets it run.
        run(() -> canvas(scene).getWorkflow().getStep("3").moveTo(7, 2));
        click(scene.getRoot(), "New");
        assertTrue(unsaved.isVisible());
        click(unsaved, "Cancel");
        assertFalse(log.stream().anyMatch(m -> m.contains("onNewButtonClicked()")));
        click(scene.getRoot(), "New");
        click(unsaved, "Don't save");
        assertTrue(log.stream().anyMatch(m -> m.contains("onNewButtonClicked()")));

        // The dialog is hidden first so the wait below only succeeds once closeEditor shows it
        // again; the move is still unsaved.
        run(unsaved::hide);
        application.getWorkflowEditor().closeEditor();
        waitFor(unsaved::isVisible);
        click(unsaved, "Don't save");
        assertTrue(log.stream().anyMatch(m -> m.contains("onCloseCallback()")));
    }

    @Test
    void zoomsBySliderAndWheelAndPansWithTheRightButton() throws Exception {
        Scene scene = startSample(copySite(folder));
        Slider zoom = lookup(scene, ".slider");
        WorkflowCanvas canvas = canvas(scene);
        run(() -> zoom.setValue(1.2));
        // The slider value becomes the canvas scale, read here from the transform's x-scale.
        assertEquals(1.2, fx(() -> canvas.getLocalToParentTransform().getMxx()), 0.001);

        Robot robot = robot();
        ZoomScrollPane pane = lookup(scene, ".zoom-scroll-pane");
        // Robot works in screen coordinates, so a point inside the pane is converted first.
        Point2D center = fx(() -> pane.localToScreen(300, 200));
        run(() -> {
            robot.mouseMove(center);
            robot.mouseWheel(-1);
        });
        // One wheel notch must move the zoom by 0.1 either way, so 1.1 and 1.3 both pass.
        waitFor(() -> Math.abs(Math.abs(zoom.getValue() - 1.2) - 0.1) < 0.001);

        // Dragging with the secondary button by 100 px left and 50 px up must leave the pane's
        // horizontal value at 100 and its vertical value at 50.
        run(() -> {
            robot.mousePress(MouseButton.SECONDARY);
            robot.mouseMove(center.add(-100, -50));
            robot.mouseRelease(MouseButton.SECONDARY);
        });
        assertEquals(100, fx(pane::getHvalue), 0.001);
        assertEquals(50, fx(pane::getVvalue), 0.001);

        // a shorter window leaves more to scroll
        ScrollBar vertical = fx(() -> (ScrollBar) pane.lookupAll(".scroll-bar").stream()
                .filter(bar -> ((ScrollBar) bar).getOrientation() == Orientation.VERTICAL).findFirst().get());
        // Shrinking the window by 100 px must raise the vertical scroll bar's maximum by 100,
        // within one pixel.
        double max = fx(vertical::getMax);
        run(() -> scene.getWindow().setHeight(scene.getWindow().getHeight() - 100));
        waitFor(() -> Math.abs(vertical.getMax() - max - 100) < 1);
    }

    /**
     * Starts the sample and waits until it is drawn: the indicator is visible, the connection list
     * has three entries, and every ConnectionNode among them has children in its smart-layout
     * shape. Entries that are not ConnectionNodes are let through by the instanceof test.
     */
    static Scene startSample(Path site) throws Exception {
        Scene scene = start("--workflow-id=sample", "--velsario-site=" + site);
        // the connections are routed once the first layout has placed the steps
        waitFor(() -> indicator(scene).isVisible() && canvas(scene).getConnectionNodes().size() == 3
                && canvas(scene).getConnectionNodes().stream().allMatch(n -> !(n instanceof ConnectionNode)
                        || !((Parent) ((ConnectionNode) n).getShape("smart-layout")).getChildrenUnmodifiable().isEmpty()));
        return scene;
    }

    /**
     * Looks the canvas up again on each call, so it always returns the canvas currently in the
     * given scene.
     */
    static WorkflowCanvas canvas(Scene scene) throws Exception {
        return lookup(scene, "#workflow-canvas");
    }

    /**
     * Waits for the dialog, then checks that its label starts with the bundle text for the key,
     * which allows details after it. On failure, the whole text is reported.
     */
    static void assertMessage(Scene scene, String dialog, String key) throws Exception {
        waitFor(() -> scene.lookup(dialog).isVisible());
        String text = fx(() -> ((Label) scene.lookup(dialog).lookup(".dialog-label")).getText());
        assertTrue(text.startsWith(VelsarioResourceBundle.getBundle().getString(key)), text);
    }
}
