/*
 * Drives the editor's canvas with a JavaFX Robot on the sample workflow, covering: adding steps
 * from the palette, selecting and moving by mouse and keys, deleting, duplicating, rotating,
 * connecting connectors, deleting connections, and the step editor dialog. Each test gets a fresh
 * site copy and a fresh editor. The helpers turn grid cells and connectors into screen points,
 * open context menus and count canvas nodes, and they go through fx or run from EditorHarness.
 * Assertions check both the workflow model and the nodes shown on the canvas.
 */
package net.velsario.workflow.gui.javafx2;

import static net.velsario.workflow.gui.javafx2.EditorHarness.*;
import static net.velsario.workflow.gui.javafx2.StandaloneEditorTest.canvas;
import static net.velsario.workflow.gui.javafx2.StandaloneEditorTest.indicator;
import static net.velsario.workflow.gui.javafx2.StandaloneEditorTest.startSample;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.robot.Robot;
import javafx.scene.shape.Arc;
import javafx.scene.shape.Line;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.velsario.workflow.gui.javafx2.canvas.StepNode;
import net.velsario.workflow.gui.javafx2.canvas.WorkflowCanvas;
import net.velsario.workflow.gui.javafx2.canvas.connection.ConnectionNode;
import net.velsario.workflow.gui.javafx2.canvas.connection.ConnectorNode;
import net.velsario.workflow.gui.javafx2.canvas.connection.SimpleConnectionLayout;
import net.velsario.workflow.model.Connection;
import net.velsario.workflow.model.Workflow;
import net.velsario.workflow.model.step.Step;

/**
 * Editing the sample workflow on the canvas with the mouse and the keyboard.
 */
class CanvasEditingTest {

    @TempDir
    Path folder;

    Path site;
    Scene scene;
    WorkflowCanvas canvas;
    Workflow workflow;
    Robot robot;

    @BeforeEach
    void startEditor() throws Exception {
        site = copySite(folder);
        scene = startSample(site);
        canvas = canvas(scene);
        workflow = fx(canvas::getWorkflow);
        robot = robot();
    }

    /**
     * The centre of a canvas cell on the screen.
     */
    Point2D cell(int column, int row) throws Exception {
        // Cells are 70 pixels square, so cell(2, 5) is local point 175, 385.
        return fx(() -> canvas.localToScreen(column * 70 + 35, row * 70 + 35));
    }

    /**
     * The first step node whose step has the id, or null if none does.
     */
    StepNode node(String id) throws Exception {
        return fx(() -> (StepNode) canvas.getStepNodes().stream()
                .filter(n -> n instanceof StepNode && ((StepNode) n).getStep().getId().equals(id)).findFirst().orElse(null));
    }

    Point2D connector(String stepId, String name) throws Exception {
        StepNode stepNode = node(stepId);
        return fx(() -> {
            for (ConnectorNode connectorNode : stepNode.getConnectorNodes()) {
                if (connectorNode.getConnector().getName().equals(name)) {
                    // A point 5 pixels into the connector node, so the robot lands on it.
                    return connectorNode.localToScreen(5, 5);
                }
            }
            throw new AssertionError("no connector " + name);
        });
    }

    void click(Point2D point, MouseButton button) throws Exception {
        run(() -> {
            robot.mouseMove(point);
            robot.mouseClick(button);
        });
    }

    void key(KeyCode code) throws Exception {
        run(() -> robot.keyType(code));
    }

    /**
     * Right-clicks at the point and chooses the named item of the context menu that opens.
     */
    void menu(Point2D point, String item) throws Exception {
        // The menu opens asynchronously, so the test waits until a showing ContextMenu window
        // exists.
        click(point, MouseButton.SECONDARY);
        waitFor(() -> Window.getWindows().stream().anyMatch(w -> w instanceof ContextMenu && w.isShowing()));
        run(() -> {
            ContextMenu contextMenu = (ContextMenu) Window.getWindows().stream()
                    .filter(w -> w instanceof ContextMenu && w.isShowing()).findFirst().get();
            // The item is matched by its exact text; get() throws NoSuchElementException if no
            // item has it.
            MenuItem menuItem = contextMenu.getItems().stream().filter(i -> i.getText().equals(item)).findFirst().get();
            // The menu is hidden before the item fires, so it does not stay open over whatever the
            // action shows.
            contextMenu.hide();
            menuItem.fire();
        });
    }

    /**
     * Looks through both the step and the connection node lists, so one helper counts any node
     * type.
     */
    long count(Class type) throws Exception {
        return fx(() -> canvas.getStepNodes().stream().filter(type::isInstance).count()
                + canvas.getConnectionNodes().stream().filter(type::isInstance).count());
    }

    @Test
    void aStepFromThePaletteIsAddedOnAFreeCellOnly() throws Exception {
        Point2D review = fx(() -> {
            for (Node cell : scene.getRoot().lookupAll(".plugin")) {
                PluginCell pluginCell = (PluginCell) cell;
                // Empty palette cells have no item, so those are skipped.
                if (pluginCell.getItem() != null && pluginCell.getItem().getName().equals("Review")) {
                    return pluginCell.localToScreen(40, 10);
                }
            }
            throw new AssertionError("no palette cell");
        });
        // Cell 2,5 is free, so the drop adds a fourth step there; the trailing " *" marks unsaved
        // changes.
        drag(robot, review, cell(2, 5));
        waitFor(() -> workflow.getSteps().size() == 4);
        Step added = fx(() -> workflow.getStepAt(2, 5));
        assertEquals("Review", added.getPluginName());
        assertEquals(4L, count(StepNode.class));
        assertTrue(indicator(scene).getText().endsWith(" *"));

        // Cell 1,1 already holds step 1, and the second drop lands 100 pixels below the palette
        // cell. Neither may add a step. There is no state to wait for, so the check follows a
        // fixed pause.
        drag(robot, review, cell(1, 1));
        drag(robot, review, review.add(0, 100));
        Thread.sleep(300);
        assertEquals(4, fx(() -> workflow.getSteps().size()));
    }

    @Test
    void stepsAreSelectedAndMovedByMouseAndKeys() throws Exception {
        // Shift-click adds to the selection: step 1 at 1,1 and step 3 at 6,1, but not step 2.
        click(cell(1, 1), MouseButton.PRIMARY);
        run(() -> robot.keyPress(KeyCode.SHIFT));
        click(cell(6, 1), MouseButton.PRIMARY);
        run(() -> robot.keyRelease(KeyCode.SHIFT));
        assertTrue(fx(() -> node("1").isSelected() && node("3").isSelected() && !node("2").isSelected()));

        // A rubber band from 30 pixels beyond the corners of cells 2,2 and 3,3 selects only step
        // 2's node.
        drag(robot, cell(2, 2).subtract(30, 30), cell(3, 3).add(30, 30));
        assertEquals(List.of(node("2")), fx(() -> canvas.getSelection().getSelectables()));

        // while Archive moves its connection is a straight line; at rest it is routed again
        ConnectionNode connection = fx(() -> (ConnectionNode) canvas.getConnectionNodes().stream()
                .filter(n -> n instanceof ConnectionNode && ((ConnectionNode) n).getConnection().getTargetStep().getId().equals("3"))
                .findFirst().get());
        Point2D from = cell(6, 1);
        Point2D to = cell(8, 5);
        // The button stays pressed over two moves, so the check below sees the step while it is
        // still moving.
        run(() -> {
            robot.mouseMove(from);
            robot.mousePress(MouseButton.PRIMARY);
            robot.mouseMove(from.add(20, 20));
            robot.mouseMove(to);
        });
        assertTrue(fx(() -> connection.getShape(SimpleConnectionLayout.ID).isVisible()));
        run(() -> robot.mouseRelease(MouseButton.PRIMARY));
        // Once the move settles, step 3 is at column 8 and its node sits at 5 * 70 = 350 pixels
        // down.
        waitFor(() -> !node("3").isMovingProperty().get());
        assertEquals(8, fx(() -> workflow.getStep("3").getColumn()));
        assertEquals(5 * 70.0, fx(() -> node("3").getTranslateY()));
        // At rest the straight line is hidden and the smart layout's shape holds an Arc.
        assertFalse(fx(() -> connection.getShape(SimpleConnectionLayout.ID).isVisible()));
        assertTrue(fx(() -> ((javafx.scene.Parent) connection.getShape("smart-layout")).getChildrenUnmodifiable()
                .stream().anyMatch(n -> n instanceof Arc)));

        // Dropping on step 1's cell is refused and the node returns to column 8.
        drag(robot, cell(8, 5), cell(1, 1));
        waitFor(() -> !node("3").isMovingProperty().get() && node("3").getTranslateX() == 8 * 70.0);
        assertEquals(8, fx(() -> workflow.getStep("3").getColumn()));

        click(cell(1, 1), MouseButton.PRIMARY);
        // UP moves step 1 from row 1 to row 0.
        key(KeyCode.UP);
        assertEquals(0, fx(() -> workflow.getStep("1").getRow()));
        for (int column = 2; column <= 3; column++) {
            // Each key waits for the previous move to end, so RIGHT takes step 1 to column 2 and
            // then 3.
            waitFor(() -> !node("1").isMovingProperty().get());
            key(KeyCode.RIGHT);
            assertEquals(column, fx(() -> workflow.getStep("1").getColumn()));
        }
    }

    @Test
    void aStepIsDeletedWithItsConnectionsByKeyOrMenu() throws Exception {
        // Step 2 sits at 3,3. Deleting it also removes step 1's connection to it, and the canvas
        // ends with two steps and no connection.
        click(cell(3, 3), MouseButton.PRIMARY);
        key(KeyCode.DELETE);
        assertNull(fx(() -> workflow.getStep("2")));
        assertTrue(fx(() -> workflow.getStep("1").getOutgoingConnections().isEmpty()));
        waitFor(() -> count(StepNode.class) == 2 && count(ConnectionNode.class) == 0);

        menu(cell(6, 1), "Delete");
        assertEquals(1, fx(() -> workflow.getSteps().size()));
    }

    @Test
    void aDuplicateIsPlacedOnTheNextRelease() throws Exception {
        // Duplicate does not place the copy at once; the next primary click puts it at 4,6 with
        // the same plugin, parameters and label.
        menu(cell(1, 1), "Duplicate");
        click(cell(4, 6), MouseButton.PRIMARY);
        waitFor(() -> workflow.getStepAt(4, 6) != null);
        Step copy = fx(() -> workflow.getStepAt(4, 6));
        assertEquals("Review", copy.getPluginName());
        assertEquals("Text review", copy.getStepParameter("title").getValue());
        assertEquals("Review the text", copy.getLabel().get(null));
    }

    @Test
    void rotationTurnsTheConnectorsAndIsSaved() throws Exception {
        menu(cell(1, 1), "Rotate clockwise");
        menu(cell(3, 3), "Rotate counter-clockwise");
        // Step 1 turns to 1 and step 2 turns back to 0.
        waitFor(() -> workflow.getStep("1").getRotation() == 1 && workflow.getStep("2").getRotation() == 0);
        Point2D output = connector("1", "accepted");
        // After the turn, the accepted connector sits below the step's centre and within 30 pixels
        // of it horizontally.
        assertEquals(cell(1, 1).getX(), output.getX(), 30);
        assertTrue(output.getY() > cell(1, 1).getY());

        EditorHarness.click(scene.getRoot(), "Save");
        String xml = Files.readString(data(site).resolve("sample.xml"));
        // Splitting counts the elements: exactly one <rotation> means the steps at rotation 0
        // write none.
        assertEquals(1, xml.split("<rotation>").length - 1);
        // The rotation is followed by a line feed, four spaces of indent and then the role
        // parameter.
        assertTrue(xml.contains("<rotation>90</rotation>\n    <parameter name=\"role\">"));
    }

    @Test
    void connectorsOfOtherKindsOnOtherStepsAreConnected() throws Exception {
        // An output connector dragged onto another step's input adds a third connection.
        drag(robot, connector("1", "rejected"), connector("3", "input"));
        waitFor(() -> count(ConnectionNode.class) == 3);
        assertEquals("3", fx(() -> ((Connection) workflow.getStep("1").getConnections(workflow.getStep("1").getPlugin()
                .getConnector("rejected")).iterator().next()).getTargetStep().getId()));
        assertTrue(indicator(scene).getText().endsWith(" *"));

        // Input to input and a step to its own input are both refused. The counts after a fixed
        // pause must be unchanged.
        drag(robot, connector("1", "input"), connector("3", "input"));
        drag(robot, connector("1", "accepted"), connector("1", "input"));
        Thread.sleep(300);
        assertEquals(3L, count(ConnectionNode.class));
        assertEquals(2, fx(() -> workflow.getStep("1").getOutgoingConnections().size()));
    }

    @Test
    void aConnectionIsDeletedByItsMenu() throws Exception {
        ConnectionNode connection = fx(() -> (ConnectionNode) canvas.getConnectionNodes().stream()
                .filter(n -> n instanceof ConnectionNode).findFirst().get());
        // The midpoint of the first line of the routed shape, so the right-click hits the
        // connection itself.
        Point2D onLine = fx(() -> {
            Line segment = (Line) ((javafx.scene.Parent) connection.getShape("smart-layout")).getChildrenUnmodifiable().get(0);
            return segment.localToScreen((segment.getStartX() + segment.getEndX()) / 2, (segment.getStartY() + segment.getEndY()) / 2);
        });
        menu(onLine, "Delete connection");
        assertTrue(fx(() -> connection.getConnection().getOriginStep().getOutgoingConnections().isEmpty()));
        assertTrue(indicator(scene).getText().endsWith(" *"));
        waitFor(() -> count(ConnectionNode.class) == 1);
    }

    @Test
    void theStepEditorChecksAndCommitsTheParameters() throws Exception {
        Dialog editor = lookup(scene, "#step-editor-dialog");
        // Two quick primary clicks on step 1 act as a double click and open the editor.
        run(() -> {
            robot.mouseMove(cell(1, 1));
            robot.mouseClick(MouseButton.PRIMARY);
            robot.mouseClick(MouseButton.PRIMARY);
        });
        waitFor(() -> editor.isVisible() && editor.lookup("#title") != null);
        ChoiceBox role = lookup(scene, "#role");
        assertEquals(5, fx(() -> role.getItems().size()));
        assertEquals("Editor in chief", fx(role::getValue));
        TextField title = lookup(scene, "#title");
        // The '!' breaks Review's title pattern, so OK must keep the dialog open and mark the
        // field.
        run(() -> title.setText("Bad!"));
        EditorHarness.click(editor, "OK");
        assertTrue(editor.isVisible());
        assertNotNull(lookup(scene, ".validation-error"));
        assertTrue(fx(() -> title.getStyleClass().contains("error")));
        run(() -> {
            title.setText("Good title");
            // Choosing the second role stores the value "2".
            role.getSelectionModel().select(1);
        });
        EditorHarness.click(editor, "OK");
        assertFalse(editor.isVisible());
        assertFalse(fx(() -> title.getStyleClass().contains("error")));
        assertEquals("Good title", fx(() -> workflow.getStep("1").getStepParameter("title").getValue()));
        assertEquals("2", fx(() -> workflow.getStep("1").getStepParameter("role").getValue()));

        menu(cell(3, 3), "Edit");
        waitFor(() -> editor.isVisible() && editor.lookup("#actions") != null);
        ListView actions = lookup(scene, "#actions");
        assertEquals(SelectionMode.MULTIPLE, fx(() -> actions.getSelectionModel().getSelectionMode()));
        // The two values already saved in step 2's actions start selected.
        assertEquals(2, fx(() -> actions.getSelectionModel().getSelectedItems().size()));
        // Adding the third entry commits Margin next to the two existing actions.
        run(() -> actions.getSelectionModel().select(2));
        EditorHarness.click(editor, "OK");
        assertEquals(Set.of("ImageConvert", "CropMask", "Margin"),
                Set.of(fx(() -> workflow.getStep("2").getStepParameter("actions").getValue()).split(";")));

        // the hidden form of Convert must not be committed again
        run(() -> actions.getSelectionModel().clearSelection());
        menu(cell(6, 1), "Edit");
        // Archive has no dialog form, so the editor shows only the message text.
        waitFor(() -> editor.lookup(".text-area") != null && editor.lookup(".text-area").isVisible());
        assertTrue(fx(() -> ((TextArea) editor.lookup(".text-area")).getText()
                .startsWith(VelsarioResourceBundle.getBundle().getString("message.stepNoDialog"))));
        EditorHarness.click(editor, "OK");
        assertFalse(editor.isVisible());
        assertEquals("Archive", fx(() -> workflow.getStep("3").getLabel().get(null)));
        // Still three values, so the cleared selection was never written.
        assertEquals(3, fx(() -> workflow.getStep("2").getStepParameter("actions").getValue()).split(";").length);
    }
}
