/*
 * Checks the file-based plugin and workflow repositories against the sample site: reading plugin
 * definitions with labels, tags, connectors and parameter metadata; writing a workflow and reading
 * it back; behaviour on a missing file and on an unknown plugin; and the local resource bundle.
 * The plugin repository field is passed into every workflow repository the tests build, so plugin
 * references in workflow files are resolved through it. Round trips are compared through describe,
 * which flattens each step into one sorted string, so differences in step order do not matter.
 */
package net.velsario.workflow.data.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.velsario.workflow.gui.javafx2.VelsarioResourceBundle;
import net.velsario.workflow.model.Connection;
import net.velsario.workflow.model.Connector;
import net.velsario.workflow.model.Plugin;
import net.velsario.workflow.model.Workflow;
import net.velsario.workflow.model.step.Step;
import net.velsario.workflow.model.step.StepParameter;
import net.velsario.workflow.model.util.tag.Tag;

/**
 * The standalone profile's repositories on the sample site.
 */
class FileRepositoryTest {

    /**
     * Relative paths, resolved against the working directory, as Path.of in the unknown-plugin
     * test shows, so the tests must run from the folder that holds site/.
     */
    static final String STEPDEFS = "site/grid/velsario/workflow/stepdefs";
    static final String DATA = "site/grid/velsario/workflow/data";

    /**
     * JUnit gives each test its own empty temporary directory and deletes it afterwards, so
     * written workflows never reach the sample data.
     */
    @TempDir
    Path folder;

    /**
     * JUnit creates a new test instance for each test method by default, so each test reads the
     * plugin definitions afresh.
     */
    final FilePluginRepository plugins = new FilePluginRepository(STEPDEFS);

    @Test
    void readsTheSamplePlugins() {
        List<String> names = new ArrayList<String>();
        // The elements come back as Object and are cast one by one.
        for (Object plugin : plugins.getPlugins()) {
            names.add(((Plugin) plugin).getName());
        }
        // List equality also checks order, so the repository must return the plugins in this
        // order.
        assertEquals(List.of("Archive", "Convert", "Review"), names);

        Plugin review = plugins.getPlugin("Review");
        assertEquals("Review", review.getLabel().get(Locale.ENGLISH));
        assertEquals("Prüfen", review.getLabel().get(Locale.GERMAN));
        // TreeSet needs Tag to be comparable; the raw set is compared by its elements only.
        assertEquals(new TreeSet(List.of(new Tag("control"), new Tag("interactive"))), review.getTags());
        // The cast requires getTags to return a TreeSet; last() picks the greatest tag in Tag's
        // ordering, which here must be the interactive tag.
        assertEquals("Interaktiv", ((Tag) ((TreeSet) review.getTags()).last()).getLabel().get(Locale.GERMAN));
        Connector rejected = review.getConnector("rejected");
        assertTrue(rejected.isOutputConnector());
        // A connector position prints as side and index, here south:0.
        assertEquals("south:0", rejected.getPosition().toString());
        assertTrue(review.getConnector("input").isInputConnector());
        assertEquals("[A-Za-z0-9 ]+", review.getParameterMeta("title").getRegexPattern());
        assertEquals("roles", review.getParameterMeta("role").getSlug());
        // Default values are held as strings, even for a choice such as the role.
        assertEquals("2", review.getParameterMeta("role").getDefaultValue());

        Plugin archive = plugins.getPlugin("Archive");
        assertEquals(2, archive.getWidth());
        assertEquals(1, archive.getHeight());
    }

    @Test
    void writesAWorkflowThatReadsBackTheSame() throws Exception {
        // The sample is read from the site and only written to the temporary folder, so the sample
        // file is never changed.
        Workflow sample = new FileWorkflowRepository(DATA, plugins).read("sample");
        FileWorkflowRepository copies = new FileWorkflowRepository(folder.toString(), plugins);
        copies.write(sample);
        String xml = Files.readString(folder.resolve("sample.xml"));
        // The written XML must use bare line feeds on every platform.
        assertFalse(xml.contains("\r"));
        // Writing what was read back makes the later checks cover two rounds of write and read,
        // not just one.
        copies.write(copies.read("sample"));

        Workflow copy = copies.read("sample");
        // Compares the description entries stored under the null locale key.
        assertEquals(sample.getDescription().get(null), copy.getDescription().get(null));
        // describe returns sorted sets, so this checks every step, parameter and connection
        // regardless of their order in the file.
        assertEquals(describe(sample), describe(copy));
        assertEquals("Beispiel", copy.getLabel().get(Locale.GERMAN));
        assertEquals(Step.ROTATION_90, copy.getStep("2").getRotation());
        // A multi-valued parameter is stored as one string with values joined by semicolons.
        assertEquals("ImageConvert;CropMask", copy.getStep("2").getStepParameter("actions").getValue());
        assertEquals("1", copy.getFirstStep().getId());
    }

    @Test
    void readingAMissingWorkflowThrowsFileNotFound() throws Exception {
        FileWorkflowRepository workflows = new FileWorkflowRepository(DATA, plugins);
        // Reading throws, while exists only answers false; the same repository still finds the
        // sample.
        assertThrows(FileNotFoundException.class, () -> workflows.read("missing"));
        assertFalse(workflows.exists("missing"));
        assertTrue(workflows.exists("sample"));
    }

    @Test
    void aStepWithAnUnknownPluginIsSkippedWithAWarning() throws Exception {
        String sample = Files.readString(Path.of(DATA, "sample.xml"));
        // The copy differs from the sample only in the Archive step's plugin reference, which now
        // names a plugin the repository lacks.
        Files.writeString(folder.resolve("broken.xml"), sample.replace("<plugin-ref>Archive</plugin-ref>", "<plugin-ref>Gone</plugin-ref>"));

        Workflow workflow = new FileWorkflowRepository(folder.toString(), plugins).read("broken");
        // The warning is kept as a resource key, not as translated text.
        assertEquals(List.of("gui.warning.missingPlugin"), workflow.getWarnings());
        // The step with the unknown plugin is dropped and the others stay; step 2 must be left
        // with no outgoing connection.
        assertEquals(2, workflow.getSteps().size());
        assertNotNull(workflow.getStep("2"));
        assertTrue(workflow.getStep("2").getOutgoingConnections().isEmpty());
    }

    @Test
    void theLocalBundleAnswersTheEditorsKeys() {
        // Although the bundle is set up for German, the key still answers with the English text
        // while the bundle reports the German locale.
        VelsarioResourceBundle.initLocalBundle(Locale.GERMAN);
        assertEquals("Save as", VelsarioResourceBundle.getBundle().getString("operation.saveAs"));
        assertEquals(Locale.GERMAN, VelsarioResourceBundle.getBundle().getLocale());
    }

    /**
     * Each step as id, plugin, place, rotation, label, parameters and outgoing connections.
     */
    static TreeSet<String> describe(Workflow workflow) {
        // A sorted set makes the result independent of the order of getSteps; two steps with
        // identical descriptions would collapse into one.
        TreeSet<String> steps = new TreeSet<String>();
        for (Object s : workflow.getSteps()) {
            Step step = (Step) s;
            // For id 3, plugin Archive, column 6, row 1, rotation 0 and label Archive this starts
            // as "3 Archive @6,1 r0 Archive".
            StringBuilder sb = new StringBuilder(step.getId()).append(' ').append(step.getPluginName())
                    .append(" @").append(step.getColumn()).append(',').append(step.getRow())
                    .append(" r").append(step.getRotation()).append(' ').append(step.getLabel().get(null));
            // Parameters follow as " name=value" in the order getStepParameters returns them, so
            // that order must match between the two workflows.
            for (Object p : step.getStepParameters()) {
                sb.append(' ').append(((StepParameter) p).getName()).append('=').append(((StepParameter) p).getValue());
            }
            // Each connection adds " origin->target.input"-style text: the origin connector name,
            // the target step id and the target connector name.
            for (Object c : step.getOutgoingConnections()) {
                Connection connection = (Connection) c;
                sb.append(" ").append(connection.getOriginConnector().getName()).append("->")
                        .append(connection.getTargetStep().getId()).append('.').append(connection.getTargetConnector().getName());
            }
            steps.add(sb.toString());
        }
        return steps;
    }
}
