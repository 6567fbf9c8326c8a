/*
 * Runs EditPersistence on two copies of one persistence.xml, placed under main/ and test/ of a
 * temporary folder to stand for the build's main and test outputs. The context setting picks which
 * copies are edited. The editors setting, when present, names editor classes to apply instead of
 * the defaults. The tests read the files back to check which properties were removed or rewritten,
 * and check that bad editor class names fail with MojoExecutionException.
 */
package org.hibernate.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.maven.plugin.MojoExecutionException;
import org.hibernate.plugins.edit.RemoveDialectEditor;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EditPersistenceTest {

    /**
     * Template for the single unit pu; %s receives the unit body, which is empty in the case
     * without properties.
     */
    private static final String UNIT =
            "<persistence xmlns=\"http://java.sun.com/xml/ns/persistence\" version=\"2.0\">"
            + "<persistence-unit name=\"pu\">%s</persistence-unit></persistence>";

    /**
     * One dialect property, an hbm2ddl.auto of update and four JDBC settings, all of which the
     * default editors remove or rewrite.
     */
    private static final String PROPERTIES = "<properties>"
            + "<property name=\"hibernate.dialect\" value=\"org.hibernate.dialect.H2Dialect\"/>"
            + "<property name=\"hibernate.hbm2ddl.auto\" value=\"update\"/>"
            + "<property name=\"javax.persistence.jdbc.driver\" value=\"org.h2.Driver\"/>"
            + "<property name=\"javax.persistence.jdbc.url\" value=\"jdbc:h2:mem:pu\"/>"
            + "<property name=\"javax.persistence.jdbc.user\" value=\"sa\"/>"
            + "<property name=\"javax.persistence.jdbc.password\" value=\"\"/>"
            + "</properties>";

    private static final String XML = String.format(UNIT, PROPERTIES);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File main;
    private File test;

    /**
     * Both copies are rewritten before each test, so edits made in one test never carry over.
     */
    @Before
    public void writeCopies() throws Exception {
        main = write("main", XML);
        test = write("test", XML);
    }

    @Test
    public void editsBothCopiesWithDefaultEditors() throws Exception {
        mojo("both", null).execute();

        // The defaults set hbm2ddl.auto to validate in the main copy and to create in the test
        // copy.
        assertTrue(read(main).contains("name=\"hibernate.hbm2ddl.auto\" value=\"validate\""));
        assertTrue(read(test).contains("name=\"hibernate.hbm2ddl.auto\" value=\"create\""));
        for (File copy : Arrays.asList(main, test)) {
            assertFalse(read(copy).contains("hibernate.dialect"));
            assertFalse(read(copy).contains("javax.persistence.jdbc"));
        }
    }

    @Test
    public void contextEditsOnlyItsCopyAndSkipsAMissingFile() throws Exception {
        mojo("main", null).execute();
        assertFalse(read(main).contains("hibernate.dialect"));
        assertEquals(XML, read(test));

        // The main copy is restored so the next step can show that the test context leaves it
        // alone.
        main = write("main", XML);
        mojo("test", null).execute();
        assertFalse(read(test).contains("hibernate.dialect"));
        assertEquals(XML, read(main));

        // With context both, a deleted copy is skipped rather than recreated.
        test.delete();
        mojo("both", null).execute();
        assertFalse(test.exists());
    }

    @Test
    public void configuredEditorsReplaceTheDefaults() throws Exception {
        // A configured list holding only RemoveDialectEditor drops the dialect but keeps update
        // and the JDBC URL, so no default editor ran.
        mojo("main", Arrays.asList(RemoveDialectEditor.class.getName())).execute();

        assertFalse(read(main).contains("hibernate.dialect"));
        assertTrue(read(main).contains("value=\"update\""));
        assertTrue(read(main).contains("javax.persistence.jdbc.url"));
    }

    @Test
    public void unusableEditorClassesFail() throws Exception {
        assertFails("no.such.Editor", "Editor class 'no.such.Editor' not found.");
        // ArrayList exists but does not implement Editor, which gives the second message.
        assertFails("java.util.ArrayList", "Editor class 'java.util.ArrayList' does not implement interface '"
                + "org.hibernate.plugins.edit.Editor'.");
    }

    @Test
    public void autoValidateAddsAPropertiesElement() throws Exception {
        // A unit with no properties element gets one created to hold the validate setting.
        main = write("main", String.format(UNIT, ""));
        mojo("main", null).execute();

        assertTrue(read(main).contains(
                "<properties><property name=\"hibernate.hbm2ddl.auto\" value=\"validate\"/></properties>"));
    }

    private void assertFails(String editor, String message) throws Exception {
        try {
            mojo("main", Arrays.asList(editor)).execute();
            fail();
        } catch (MojoExecutionException e) {
            assertEquals(message, e.getMessage());
        }
    }

    private EditPersistence mojo(String context, List<String> editors) throws Exception {
        EditPersistence mojo = new EditPersistence();
        set(mojo, "persistencePath", "META-INF/persistence.xml");
        set(mojo, "context", context);
        set(mojo, "outputDir", tmp.getRoot() + "/main");
        set(mojo, "testOutputDir", tmp.getRoot() + "/test");
        set(mojo, "editors", editors);
        return mojo;
    }

    /**
     * Looks only at fields declared by the mojo's own class, unlike SchemaExportTest.set, which
     * also searches superclasses.
     */
    static void set(Object mojo, String name, Object value) throws Exception {
        Field field = mojo.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(mojo, value);
    }

    private File write(String dir, String xml) throws Exception {
        File file = new File(tmp.getRoot(), dir + "/META-INF/persistence.xml");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Decodes the whole file as UTF-8, the same encoding the write helper uses.
     */
    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
