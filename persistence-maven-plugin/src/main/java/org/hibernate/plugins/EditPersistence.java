/*
 * Rewrites persistence.xml files in place during the build by running a configurable chain of
 * Editor implementations over each parsed document. execute picks the main output copy, the test
 * output copy or both, and passes each one to edit with a params map whose "test" entry tells the
 * editors which copy they are changing. edit parses the file with external entity loading switched
 * off. It then creates every editor by reflection and applies them in list order to the same dom4j
 * Document before writing the result back over the original file.
 */
package org.hibernate.plugins;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.hibernate.plugins.edit.Editor;
import org.xml.sax.SAXException;

/**
 * Mojo for editing persistence.xml
 *
 * @goal    edit-persistence
 *
 * @phase   process-resources
 *
 * @threadSafe
 */
public class EditPersistence
        extends AbstractMojo {

    /**
     * Persistence.xml path.
     *
     * @parameter
     * @required
     */
    private String persistencePath;

    /**
     * Context (main, test or both).
     *
     * @parameter
     * @required
     */
    private String context;

    /**
     * Directory for output files for main context.
     *
     * @parameter
     * @required
     */
    private String outputDir;

    /**
     * Directory for output files for test context.
     *
     * @parameter
     * @required
     */
    private String testOutputDir;

    /**
     * List of editors.
     *
     * If null, defaults are used.
     *
     * @parameter
     */
    private List<String> editors;

    /**
     * Built in the instance initializer of an anonymous ArrayList subclass declared in this class,
     * so getClass().getPackage() resolves to org.hibernate.plugins. The first entry is then
     * "org.hibernate.plugins.edit.SetAutoValidateEditor", and so on.
     */
    private List<String> defaultEditors =
            new ArrayList<String>() {{
                String pkg = getClass().getPackage().getName();
                add(pkg + ".edit.SetAutoValidateEditor");
                add(pkg + ".edit.RemoveDialectEditor");
                add(pkg + ".edit.RemoveDBSettingsEditor");
            }};

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        // The defaults apply only when no editors list is configured; a configured empty list runs
        // no editors.
        if (editors == null) {
            editors = defaultEditors;
        }

        // The context match ignores case, and any value other than "test" or "main" (for example
        // "both") passes both checks. So "test" edits only the test copy, "main" only the main
        // copy, and anything else edits both, main first.
        if (!context.equalsIgnoreCase("test")) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("test", false);
            File persistenceFile = new File(outputDir + "/" + persistencePath);
            edit(persistenceFile, params);
        }

        if (!context.equalsIgnoreCase("main")) {
            Map<String, Object> testParams = new HashMap<String, Object>();
            testParams.put("test", true);
            File testPersistenceFile = new File(testOutputDir + "/" + persistencePath);
            edit(testPersistenceFile, testParams);
        }
    }

    private void edit(File persistenceFile, Map<String, Object> params) throws MojoExecutionException {
        // A missing output file is logged and skipped rather than failing the build, so a module
        // without a persistence.xml still completes.
        if (!persistenceFile.isFile()) {
            getLog().info("File '" + persistenceFile.getAbsolutePath() + "' not found.");
            return;
        }

        Document doc = parse(persistenceFile);

        getLog().info("Editing file '" + persistenceFile.getAbsolutePath() + "'...");
        // Each editor is instantiated afresh for every file, and all of them mutate the same
        // Document in configuration order. A later editor therefore sees the changes of earlier
        // ones.
        for (String editorName : editors) {
            Editor editor = null;
            try {
                Class editorClass = Class.forName(editorName);
                Constructor editorConstructor = editorClass.getConstructor();
                // A class that does not implement Editor fails here with ClassCastException.
                // Reflection failures such as an abstract class, an inaccessible constructor or a
                // throwing constructor fall through to the generic Exception branch below.
                editor = (Editor) editorConstructor.newInstance();
            } catch (ClassNotFoundException e) {
                throw new MojoExecutionException(
                        "Editor class '" + editorName + "' not found.");
            } catch (NoSuchMethodException e) {
                throw new MojoExecutionException(
                        "Editor class '" + editorName + "' must contain a public non parametrized constructor.");
            } catch (ClassCastException e) {
                throw new MojoExecutionException(
                        "Editor class '" + editorName + "' does not implement interface '" +
                                Editor.class.getName() + "'.");
            } catch (Exception e) {
                throw new MojoExecutionException("Editor class '" + editorName
                        + "' could not be initialized.", e);
            }

            getLog().info("Running editor '" + editor.getClass().getName() + "'...");
            // Exceptions thrown by an editor's edit method are outside the try block and propagate
            // unwrapped; the file is not written in that case.
            editor.edit(doc, params);
        }

        try {
            // Writes the edited document over the input file, so running the goal again edits the
            // already edited output.
            XMLWriter output = new XMLWriter(new FileOutputStream(persistenceFile));
            output.write(doc);
            output.close();
        } catch (IOException e) {
            throw new MojoExecutionException("Failed to write modifications made to '" +
                    persistenceFile + "'.", e);
        }
    }

    private Document parse(File persistenceFile) throws MojoExecutionException {
        SAXReader reader = new SAXReader();
        // Do not resolve external entities or DTDs
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // If the parser rejects any of the three features, the build stops instead of reading
            // the file with the default entity handling.
            throw new MojoExecutionException("XML parser could not be configured securely.", e);
        }
        try {
            return reader.read(persistenceFile);
        } catch (DocumentException e) {
            throw new MojoExecutionException("persistence.xml could not be parsed.");
        }
    }
}
