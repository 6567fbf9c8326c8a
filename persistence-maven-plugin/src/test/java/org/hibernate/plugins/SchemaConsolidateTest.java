/*
 * Tests this plugin's schema-consolidate mojo with real files in a temporary in/ folder. It covers
 * merging of shared statements, removal of drops, the failure on conflicting table definitions,
 * in-place output when outputDir is null, and the Util parsing the mojo relies on. Each run builds
 * a fresh mojo and sets its fields with EditPersistenceTest.set.
 */
package org.hibernate.plugins;

import static org.hibernate.plugins.EditPersistenceTest.read;
import static org.hibernate.plugins.EditPersistenceTest.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.maven.plugin.MojoFailureException;
import org.hibernate.plugins.util.Util;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SchemaConsolidateTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mergesSharedTableOnce() throws Exception {
        write("app.a.H2Dialect.sql", "create table Shared (id int);\ncreate table A (id int);\n");
        write("app.b.H2Dialect.sql", "create table Shared (id int);\ncreate table B (id int);\n");
        consolidate(tmp.getRoot() + "/out", false);

        String sql = read(new File(tmp.getRoot(), "out/H2Dialect.sql"));
        // The shared statement appears exactly once, and each file's own table is kept.
        assertEquals(sql.indexOf("create table Shared"), sql.lastIndexOf("create table Shared"));
        assertTrue(sql.contains("create table Shared (id int);"));
        assertTrue(sql.contains("create table A (id int);"));
        assertTrue(sql.contains("create table B (id int);"));
    }

    @Test
    public void dropsAreLeftOutUnlessPreserved() throws Exception {
        write("app.a.H2Dialect.sql", "drop table A;\ncreate table A (id int);\n");
        consolidate(tmp.getRoot() + "/out", false);
        // With a single statement left, the output is that text alone, with no separator around
        // it.
        assertEquals("create table A (id int);", read(new File(tmp.getRoot(), "out/H2Dialect.sql")));

        // Reruns on the same input with preserveDrops set, and the drop statement now reaches the
        // output.
        consolidate(tmp.getRoot() + "/out", true);
        assertTrue(read(new File(tmp.getRoot(), "out/H2Dialect.sql")).contains("drop table A;"));
    }

    @Test
    public void twoDefinitionsOfOneTableFail() throws Exception {
        write("app.a.H2Dialect.sql", "create table A (id int);\n");
        // The same table name with a different column type makes a new canonical statement, so the
        // name check raises MojoFailureException naming A.
        write("app.b.H2Dialect.sql", "create table A (id bigint);\n");
        try {
            consolidate(tmp.getRoot() + "/out", false);
            fail();
        } catch (MojoFailureException e) {
            assertTrue(e.getMessage().contains("'A'"));
        }
    }

    @Test
    public void withoutOutputDirTheResultReplacesTheInputAndOtherDialectsAreIgnored() throws Exception {
        write("app.a.H2Dialect.sql", "create table A (id int);\n");
        write("app.a.FooDialect.sql", "create table F (id int);\n");
        // A null outputDir deletes in/ and writes the result back into it, so only the
        // consolidated files remain there.
        consolidate(null, false);

        List<String> names = Arrays.asList(new File(tmp.getRoot(), "in").list());
        assertTrue(names.contains("H2Dialect.sql"));
        assertFalse(names.contains("app.a.H2Dialect.sql"));
        // FooDialect is not among the handled dialect names, so its file produces no output.
        assertFalse(names.contains("FooDialect.sql"));
        assertEquals("create table A (id int);", read(new File(tmp.getRoot(), "in/H2Dialect.sql")));
    }

    @Test
    public void statementsSpanLinesAndQuotedWordsDoNotCount() throws Exception {
        List<String> statements = Util.loadSqlStatementsFromFile(
                write("x.sql", "create table A (\n  id int\n);\ninsert into A values ('drop');\n"));

        // Each statement keeps its inner line breaks and its closing semicolon, and the final
        // newline belongs to neither.
        assertEquals(Arrays.asList("create table A (\n  id int\n);", "insert into A values ('drop');"), statements);
        // A drop inside quotes does not count, while an unquoted drop does.
        assertFalse(Util.statementContains(statements.get(1), "drop"));
        assertTrue(Util.statementContains("drop table A;", "drop"));
    }

    /**
     * Each call builds a new mojo, so an outputDir replaced during a null run does not leak into
     * the next call.
     */
    private void consolidate(String outputDir, boolean preserveDrops) throws Exception {
        SchemaConsolidate mojo = new SchemaConsolidate();
        set(mojo, "inputDir", tmp.getRoot() + "/in");
        set(mojo, "outputDir", outputDir);
        set(mojo, "preserveDrops", preserveDrops);
        mojo.execute();
    }

    private File write(String name, String sql) throws Exception {
        File file = new File(tmp.getRoot(), "in/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), sql.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
