/*
 * Exercises the schema export mojos against the H2 dialect, using a throwaway classpath folder
 * that holds a persistence.xml for one unit or none at all. The export helper fills the fields
 * Maven would inject. Each test then runs execute and inspects either the script under out/ or the
 * MojoExecutionException message. The set helper reaches private fields declared anywhere up the
 * class chain, and the consolidate test imports it too.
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

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SchemaExportTest
{
   /**
    * Unit pu lists only SampleEntity and excludes unlisted classes, so SampleEntity is the one
    * mapped class in the exported unit.
    */
   private static final String DESCRIPTOR =
         "<persistence xmlns=\"http://java.sun.com/xml/ns/persistence\" version=\"2.0\">"
         + "<persistence-unit name=\"pu\"><class>" + SampleEntity.class.getName() + "</class>"
         + "<exclude-unlisted-classes>true</exclude-unlisted-classes></persistence-unit></persistence>";

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void schemaExportWritesUnformattedScriptByDefault() throws Exception
   {
      export(new JPA2SchemaExportMojo(), "SCRIPT", "CREATE", true).execute();

      // Unformatted output keeps the whole create statement on one line, ended by the ';'
      // delimiter set in export.
      assertTrue(script().contains("create table SampleEntity (id bigint not null, name varchar(255), primary key (id));"));
   }

   @Test
   public void testSchemaExportFormatsWhenAsked() throws Exception
   {
      // The test-scope mojo reads testCompileClasspathElements, which export fills instead of
      // compileClasspathElements.
      AbstractJPA2SchemaExport mojo = export(new TestJPA2SchemaExportMojo(), "SCRIPT", "CREATE", true);
      set(mojo, "formatsql", true);
      mojo.execute();

      assertTrue(script().contains("create table SampleEntity (\n"));
   }

   @Test
   public void missingDescriptorFailsOnlyWhenHalting() throws Exception
   {
      // With no descriptor and haltOnNoDescriptor true, the message is expected to start with a
      // newline.
      assertFails(export(new JPA2SchemaExportMojo(), "SCRIPT", "CREATE", false), "\nNo JPA persistence.xml found");

      AbstractJPA2SchemaExport mojo = export(new JPA2SchemaExportMojo(), "SCRIPT", "CREATE", false);
      set(mojo, "haltOnNoDescriptor", false);
      mojo.execute();
      // Skipping the missing descriptor must leave the output directory uncreated.
      assertFalse(new File(tmp.getRoot(), "out").exists());
   }

   @Test
   public void invalidTargetAndUnsetTypeFail() throws Exception
   {
      assertFails(export(new JPA2SchemaExportMojo(), "DISK", "CREATE", true), "\nNot a valid export target!");
      assertFails(export(new JPA2SchemaExportMojo(), "SCRIPT", null, true), "\nNo export type set!");
   }

   private void assertFails(AbstractJPA2SchemaExport mojo, String message) throws Exception
   {
      try
      {
         mojo.execute();
         // fail() throws AssertionError, which the catch below does not take, so a mojo that
         // succeeds fails the test.
         fail();
      }
      catch (MojoExecutionException e)
      {
         assertEquals(message, e.getMessage());
      }
   }

   private String script() throws Exception
   {
      // The expected name joins the artifact id app, the unit pu and the H2Dialect class name set
      // in export.
      return new String(Files.readAllBytes(new File(tmp.getRoot(), "out/app.pu.H2Dialect.sql").toPath()), StandardCharsets.UTF_8);
   }

   /**
    * Sets the parameters as Maven would, with the classpath holding a persistence.xml only when withDescriptor.
    */
   private AbstractJPA2SchemaExport export(AbstractJPA2SchemaExport mojo, String target, String type, boolean withDescriptor)
         throws Exception
   {
      File classes = tmp.newFolder();
      if (withDescriptor)
      {
         File descriptor = new File(classes, "META-INF/persistence.xml");
         descriptor.getParentFile().mkdirs();
         Files.write(descriptor.toPath(), DESCRIPTOR.getBytes(StandardCharsets.UTF_8));
      }
      MavenProject project = new MavenProject();
      project.setArtifactId("app");
      set(mojo, "project", project);
      set(mojo, mojo instanceof TestJPA2SchemaExportMojo ? "testCompileClasspathElements" : "compileClasspathElements",
            Arrays.asList(classes.getPath()));
      set(mojo, "dialect", "org.hibernate.dialect.H2Dialect");
      set(mojo, "target", target);
      set(mojo, "type", type);
      set(mojo, "delimiter", ";");
      set(mojo, "haltOnError", true);
      set(mojo, "haltOnNoDescriptor", true);
      set(mojo, "outputDirectory", tmp.getRoot() + "/out");
      return mojo;
   }

   static void set(Object mojo, String name, Object value) throws Exception
   {
      // Searches the concrete class first and then each superclass, so fields inherited from a
      // parent mojo class are found too.
      for (Class<?> type = mojo.getClass(); type != null; type = type.getSuperclass())
      {
         try
         {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(mojo, value);
            return;
         }
         catch (NoSuchFieldException e)
         {
            // declared further up
         }
      }
      // Reached only when no class in the chain declares the field.
      throw new NoSuchFieldException(name);
   }
}
