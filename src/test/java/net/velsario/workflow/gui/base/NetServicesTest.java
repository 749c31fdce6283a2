/*
 * Runs the network repositories and editor services against a local HTTP server that serves a
 * fresh copy of the sample site for each test. Tests cover plugin loading, loading and saving
 * through the editor service, the i18n service, the in-memory dummy repository, how read and write
 * errors are reported, and the order of parameter options. base holds the server's root URL;
 * context puts it into the environment map together with the browser profile, so every service
 * built from that map talks to this server. Saves land in the copied site, which the tests then
 * read from disk.
 */
package net.velsario.workflow.gui.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import net.velsario.server.VelsarioServer;
import net.velsario.workflow.data.persistence.DummyPluginRepository;
import net.velsario.workflow.data.persistence.NetWorkflowRepository;
import net.velsario.workflow.data.persistence.OptimizedNetPluginRepository;
import net.velsario.workflow.data.persistence.SimpleNetPluginRepository;
import net.velsario.workflow.gui.javafx2.EditorHarness;
import net.velsario.workflow.model.ApplicationException;
import net.velsario.workflow.model.Plugin;
import net.velsario.workflow.model.SystemException;
import net.velsario.workflow.model.VelsarioEnvironment;
import net.velsario.workflow.model.Workflow;

/**
 * The network repositories and services against the stand-in Velsario server.
 */
class NetServicesTest {

    @TempDir
    Path folder;

    Path site;
    HttpServer server;
    String base;

    @BeforeEach
    void startServer() throws Exception {
        // The server serves this copy, and the tests look for saved files in it.
        site = EditorHarness.copySite(folder);
        // Port 0 lets the operating system choose a free port, which the next line reads back. The
        // false flag leaves out the expired-login behaviour that BrowserProfileTest turns on with
        // true.
        server = VelsarioServer.start(0, site, false);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterEach
    void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Each extra entry is split at its first '=', so "workflow-id=sample" puts workflow-id →
     * sample. Values may contain '=' but keys may not. Later puts override the defaults. An entry
     * with no '=' makes substring(0, -1) throw StringIndexOutOfBoundsException.
     */
    Map context(String... entries) {
        Map context = new HashMap();
        context.put("profile", "browser");
        context.put("imp_docbase", base);
        context.put("workflowCallbackUri", "workflow");
        for (String entry : entries) {
            context.put(entry.substring(0, entry.indexOf('=')), entry.substring(entry.indexOf('=') + 1));
        }
        return context;
    }

    @Test
    void theSimpleRepositoryLoadsPluginsOneByOne() throws Exception {
        SimpleNetPluginRepository plugins = new SimpleNetPluginRepository(new URL(base + "workflow/"));
        // reload must run before the repository is queried.
        plugins.reload();
        assertEquals(1, plugins.getProtocolVersion());
        assertEquals(3, plugins.getPlugins().size());
        Plugin review = plugins.getPlugin("Review");
        assertEquals("Prüfen", review.getLabel().get(Locale.GERMAN));
        assertNotNull(review.getConnector("rejected"));
    }

    @Test
    void theEditorServiceLoadsAndSavesForItsGui() throws Exception {
        final List<String> messages = new ArrayList<String>();
        // The GUI has no editor. Its message service records each report as "message: exception",
        // so the tests can count errors and read their text.
        WorkflowGUI gui = new WorkflowGUI() {
            public WorkflowEditorService getWorkflowEditor() {
                return null;
            }

            public MessageService getMessageService() {
                return (exception, message) -> messages.add(message + ": " + exception);
            }
        };
        DefaultWorkflowEditorService service = new DefaultWorkflowEditorService(gui);
        service.init(new VelsarioEnvironment(context("workflow-id=sample")));
        Workflow sample = service.loadWorkflow();
        assertEquals(3, sample.getSteps().size());
        assertEquals("OK", service.getResourceBundle(getClass().getClassLoader(), "velsario.workflow.Messages").getString("gui.ok"));
        // The model change is made directly, then saveWorkflow sends it through the server into
        // the site copy.
        sample.getStep("3").moveTo(7, 2);
        service.saveWorkflow();
        assertTrue(Files.readString(site.resolve("grid/velsario/workflow/data/sample.xml")).contains("<position column=\"7\" row=\"2\"/>"));

        DefaultWorkflowEditorService missing = new DefaultWorkflowEditorService(gui);
        missing.init(new VelsarioEnvironment(context("workflow-id=nothing")));
        // A missing workflow yields an empty workflow and one reported message that carries the
        // server's text.
        assertTrue(missing.loadWorkflow().getSteps().isEmpty());
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).contains("Workflow nothing does not exist"));

        DefaultWorkflowEditorService fresh = new DefaultWorkflowEditorService(gui);
        // With new=yes the existing sample is not loaded: the workflow starts empty and no message
        // is added, so the count stays 1.
        fresh.init(new VelsarioEnvironment(context("workflow-id=sample", "new=yes")));
        assertTrue(fresh.loadWorkflow().getSteps().isEmpty());
        assertEquals(1, messages.size());
    }

    @Test
    void theI18nServiceAnswersFromTheServersBundle() {
        I18nService i18n = I18nService.getInstance(Locale.ENGLISH, base + "workflow");
        assertEquals("Save as", i18n.getString("operation.saveAs"));
        // An unknown key comes back unchanged instead of throwing.
        assertEquals("no.such.key", i18n.getString("no.such.key"));
    }

    @Test
    void theDummyRepositoryHoldsItsFourPlugins() {
        // The dummy repository needs no server and holds its plugins in memory.
        DummyPluginRepository dummy = new DummyPluginRepository();
        List<String> names = new ArrayList<String>();
        for (Object plugin : dummy.getPlugins()) {
            names.add(((Plugin) plugin).getName());
        }
        assertEquals(List.of("Edit", "SmartMeta", "Random", "Very Long Name"), names);
        assertTrue(dummy.getPlugin("Random").isInteractive());
        assertEquals(4, dummy.getPlugin("Random").getConnectors().size());
        // The dummy repository has no parameter options and answers with a SystemException.
        assertThrows(SystemException.class, () -> dummy.getParameterOptions("Edit", "roles", Locale.ENGLISH));
    }

    @Test
    void readsKeepTheServersMessageAndTheirKind() throws Exception {
        OptimizedNetPluginRepository plugins = new OptimizedNetPluginRepository(new URL(base + "workflow"), null, "r", "v", "o");
        NetWorkflowRepository workflows = new NetWorkflowRepository(new URL(base + "workflow"), plugins);
        // A not-found read carries the server's message word for word.
        FileNotFoundException missing = assertThrows(FileNotFoundException.class, () -> workflows.read("missing"));
        assertEquals("Workflow missing does not exist", missing.getMessage());

        // A directory named like a workflow file exists but cannot be read as one. The read fails
        // with a plain IOException whose message begins with the server-side exception's class
        // name, while exists still reports true.
        Files.createDirectory(site.resolve("grid/velsario/workflow/data/folder.xml"));
        IOException failed = assertThrows(IOException.class, () -> workflows.read("folder"));
        assertFalse(failed instanceof FileNotFoundException);
        assertTrue(failed.getMessage().startsWith("java.io.IOException"), failed.getMessage());
        assertTrue(workflows.exists("folder") && !workflows.exists("missing"));
    }

    @Test
    void aSaveThatCannotReachTheServerFails() throws Exception {
        // Binding and then closing a socket yields a port with no listener, so the write below
        // cannot connect.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        OptimizedNetPluginRepository plugins = new OptimizedNetPluginRepository(new URL(base + "workflow"), null, "r", "v", "o");
        NetWorkflowRepository workflows = new NetWorkflowRepository(new URL("http://127.0.0.1:" + closedPort + "/workflow"), plugins);
        // create builds the workflow locally; only the failed write to the server is expected to
        // surface, and as an ApplicationException.
        assertThrows(ApplicationException.class, () -> workflows.write(workflows.create("sample")));
    }

    @Test
    void parameterOptionsAreSortedByValue() throws Exception {
        OptimizedNetPluginRepository plugins = new OptimizedNetPluginRepository(new URL(base + "workflow"), null, "r", "v", "o");
        plugins.reload();
        // The map keeps the server's order. The keys are ordered by their display values, not by
        // the keys themselves: string order of the keys would be "-10", "0", "10", "current".
        Map options = (Map) plugins.getParameterOptions("Archive", "action", Locale.ENGLISH);
        assertEquals(List.of("-10", "current", "0", "10"), new ArrayList(options.keySet()));
        assertEquals("None", options.get("0"));
        assertTrue(plugins.getPlugin("Convert").getParameterMeta("actions").getPossibleValues().size() == 4);
    }
}
