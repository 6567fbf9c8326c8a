/*
 * Runs the schema-consolidate goal end to end. Two per-unit H2 exports are written into a
 * temporary input folder, and the mojo class is found through the plugin descriptor on the
 * classpath. Its parameters are set reflectively with SchemaExportTest.set, and then the merged
 * H2Dialect.sql is read back. The shared create statement must not appear twice, and the statement
 * found in only one file must survive.
 */
package org.hibernate.plugins;

import static org.hibernate.plugins.SchemaExportTest.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.maven.plugin.Mojo;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SchemaConsolidateTest
{
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void schemaConsolidateIsAGoalThatMergesExports() throws Exception
   {
      // Both names end in H2Dialect.sql, and the test expects them merged into a single
      // out/H2Dialect.sql.
      write("app.a.H2Dialect.sql", "create table Shared (id int);\ncreate table A (id int);\n");
      write("app.b.H2Dialect.sql", "create table Shared (id int);\n");

      Mojo mojo = (Mojo) Class.forName(implementationOf("schema-consolidate")).newInstance();
      set(mojo, "inputDir", tmp.getRoot() + "/in");
      set(mojo, "outputDir", tmp.getRoot() + "/out");
      mojo.execute();

      String sql = new String(Files.readAllBytes(new File(tmp.getRoot(), "out/H2Dialect.sql").toPath()), StandardCharsets.UTF_8);
      // Equal first and last positions mean the shared statement does not occur more than once.
      assertEquals(sql.indexOf("create table Shared"), sql.lastIndexOf("create table Shared"));
      assertTrue(sql.contains("create table A (id int);"));
   }

   /** Finds a goal's class the way Maven does, through the generated plugin descriptor. */
   private String implementationOf(String goal) throws Exception
   {
      InputStream descriptor = getClass().getResourceAsStream("/META-INF/maven/plugin.xml");
      NodeList mojos = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptor).getElementsByTagName("mojo");
      for (int i = 0; i < mojos.getLength(); i++)
      {
         Element mojo = (Element) mojos.item(i);
         // Reads the first goal element of each mojo entry; an entry without one would throw
         // NullPointerException here.
         if (goal.equals(mojo.getElementsByTagName("goal").item(0).getTextContent()))
         {
            return mojo.getElementsByTagName("implementation").item(0).getTextContent();
         }
      }
      throw new AssertionError("No goal " + goal + " in the plugin descriptor");
   }

   private void write(String name, String sql) throws Exception
   {
      File file = new File(tmp.getRoot(), "in/" + name);
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), sql.getBytes(StandardCharsets.UTF_8));
   }
}
