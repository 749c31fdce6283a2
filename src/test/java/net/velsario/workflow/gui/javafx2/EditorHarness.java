package net.velsario.workflow.gui.javafx2;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.sun.javafx.application.ParametersImpl;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.input.MouseButton;
import javafx.scene.robot.Robot;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Starts the editor the way the JavaFX launcher does, headless on Monocle, and runs test code on
 * the JavaFX thread.
 */
public class EditorHarness {

    private static boolean started;

    /**
     * The application started last.
     */
    public static WorkflowEditorApplication application;

    /**
     * A copy of the sample site, so that saves leave the repository alone.
     */
    public static Path copySite(Path folder) throws IOException {
        Path site = folder.resolve("site");
        for (String dir : new String[] {"stepdefs", "data"}) {
            Path from = Path.of("site/grid/velsario/workflow", dir);
            Path to = Files.createDirectories(site.resolve("grid/velsario/workflow").resolve(dir));
            try (var files = Files.list(from)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Files.copy(file, to.resolve(file.getFileName()));
                }
            }
        }
        return site;
    }

    public static Path data(Path site) {
        return site.resolve("grid/velsario/workflow/data");
    }

    /**
     * Starts the editor with the given named parameters; the standalone assets are those of the
     * repository.
     */
    public static Scene start(String... args) throws Exception {
        if (!started) {
            Platform.startup(() -> { });
            Platform.setImplicitExit(false);
            started = true;
        }
        List<String> raw = new ArrayList<String>(List.of(args));
        if (raw.stream().noneMatch(arg -> arg.startsWith("--imp_docbase="))) {
            raw.add("--imp_docbase=" + Path.of("assets").toAbsolutePath().toUri());
        }
        application = new WorkflowEditorApplication();
        ParametersImpl.registerParameters(application, new ParametersImpl(raw));
        return fx(() -> {
            // the robot works on the newest editor only
            for (Window window : new ArrayList<Window>(Window.getWindows())) {
                window.hide();
            }
            Stage stage = new Stage();
            application.start(stage);
            return stage.getScene();
        });
    }

    public static <T> T fx(Callable<T> callable) throws Exception {
        if (Platform.isFxApplicationThread()) {
            return callable.call();
        }
        CompletableFuture<T> result = new CompletableFuture<T>();
        Platform.runLater(() -> {
            try {
                result.complete(callable.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    public interface Action {
        void run() throws Exception;
    }

    public static void run(Action action) throws Exception {
        fx(() -> {
            action.run();
            return null;
        });
    }

    /**
     * Waits up to ten seconds for the condition, checked on the JavaFX thread.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!fx(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(50);
        }
    }

    public static <T extends Node> T lookup(Scene scene, String selector) throws Exception {
        return fx(() -> (T) scene.lookup(selector));
    }

    /**
     * The button with the given text in the scene.
     */
    public static Button button(Node parent, String text) throws Exception {
        return fx(() -> {
            for (Node node : parent.lookupAll(".button")) {
                if (node instanceof Button && text.equals(((Button) node).getText())) {
                    return (Button) node;
                }
            }
            throw new AssertionError("no button " + text);
        });
    }

    public static void click(Node parent, String text) throws Exception {
        Button button = button(parent, text);
        run(button::fire);
    }

    public static Robot robot() throws Exception {
        return fx(Robot::new);
    }

    /**
     * Presses the primary button at one point, moves the mouse to the other in steps and releases
     * it there.
     */
    public static void drag(Robot robot, Point2D from, Point2D to) throws Exception {
        run(() -> {
            robot.mouseMove(from);
            robot.mousePress(MouseButton.PRIMARY);
        });
        for (int i = 1; i <= 10; i++) {
            Point2D step = from.add(to.subtract(from).multiply(i / 10.0));
            run(() -> robot.mouseMove(step));
        }
        run(() -> robot.mouseRelease(MouseButton.PRIMARY));
    }

    /**
     * Collects the messages the named logger writes at CONFIG and above.
     */
    public static List<String> logOf(Class type) {
        final List<String> messages = new ArrayList<String>();
        Logger logger = Logger.getLogger(type.getName());
        logger.setLevel(Level.CONFIG);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                messages.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        return messages;
    }
}
