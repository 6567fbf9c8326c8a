package org.hibernate.plugins;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;
import org.hibernate.cfg.Configuration;
import org.hibernate.ejb.Ejb3Configuration;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.hibernate.tool.hbm2ddl.Target;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base mojo for JPA2 schema export goals.
 */
public abstract class AbstractJPA2SchemaExport extends AbstractMojo
{
   /**
    * Hibernate JPA2 configuration property, shouldn't be set since this is the job of the plugin.
    */
   public static final String DIALECT = "hibernate.dialect";
   
   /**
    * @parameter expression="${project}"
    * @required
    * @readonly
    */
   private MavenProject project;
   
   /**
    * @parameter
    * @required
    */
   private String dialect;
   
   /**
    * @parameter
    */
   private String target;
   
   /**
    * @parameter
    */
   private String type;
   
   /**
    * @parameter default-value="false"
    */
   private boolean formatsql;
   
   /**
    * @parameter default-value=";"
    */
   private String delimiter;
   
   /**
    * @parameter default-value="true"
    */
   private boolean haltOnError;
   
   /**
    * @parameter default-value="true"
    */
   private boolean haltOnNoDescriptor;
   
   /**
    * @parameter default-value="${project.build.outputDirectory}"
    */
   private String outputDirectory;
   
   /**
    * @return Current classpath elements.
    */
   protected abstract List<String> getClasspathElements();
   
   /**
    * Retrieves persistence unit names from the given input stream for a persistence descriptor.
    * 
    * @param persistenceDescriptor
    *           Given input stream for a persistence descriptor.
    * @return A list with persistence unit names 
    * @throws MojoExecutionException
    */
   @SuppressWarnings("unchecked")
   protected List<String> getPersistenceUnitNames(InputStream persistenceDescriptor) throws MojoExecutionException
   {
      List<String> persistentUnitNames = null;
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // Validation errors go to DefaultHandler.error, which the handler does not override, so only
      // fatal errors such as malformed XML stop the parse.
      factory.setValidating(true);

      SAXParser parser = null;
      // Create a SAXParser instance
      try
      {
         // Do not resolve external entities in the descriptor
         factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         parser = factory.newSAXParser();
      }
      catch (ParserConfigurationException e)
      {
         getLog().error("\nUnable to make a parse with given configuration!", e);
         throw new MojoExecutionException(e.getMessage());
      }
      catch (SAXException e)
      {
         getLog().error("\nUnable to create parser factory!", e);
         throw new MojoExecutionException(e.getMessage());
      }

      // The returned list is the handler's own list. It is empty when the descriptor has no
      // persistence-unit elements.
      PersistentUnitHandler persistentUnitHandler = new PersistentUnitHandler();
      try
      {
         // Send persistence descriptor to the parser, which in turn will call events on the event handler.
         parser.parse(persistenceDescriptor, persistentUnitHandler);
         persistentUnitNames = persistentUnitHandler.getPersistenceUnitNames();
      }
      catch (IOException e)
      {
         getLog().error("\nCould not initialize parser!");
         throw new MojoExecutionException(e.getMessage());
      }
      catch (SAXParseException e)
      {
         // SAXParseException must be caught before SAXException because it is a subclass; the
         // reverse order does not compile.
         getLog().error("\nParsing error!\n  line = " + e.getLineNumber() + "\n" + "  location = " + e.getSystemId());
         throw new MojoExecutionException(e.getMessage());
      }
      catch (SAXException e)
      {
         getLog().error("\nCould not initialize parser!");
         throw new MojoExecutionException(e.getMessage());
      }
      return persistentUnitNames;
   }

   /**
    * @param type
    * @return Interprets the type for a schema export, from a plain string
    * @throws MojoExecutionException
    */
   private SchemaExport.Type interpretType(String type) throws MojoExecutionException
   {
      try
      {
         // valueOf needs the exact, case-sensitive constant name. An unset parameter arrives as
         // null and is reported as "No export type set".
         return SchemaExport.Type.valueOf(type);
      }
      catch (IllegalArgumentException e)
      {
         throw new MojoExecutionException("\nNot a valid export type!");
      }
      catch (NullPointerException e)
      {
         throw new MojoExecutionException("\nNo export type set!");
      }
   }
   
   /**
    * @param target
    * @return Interprets the target for a schema export, from a plain string
    * @throws MojoExecutionException
    */
   private Target interpretTarget(String target) throws MojoExecutionException
   {
      try
      {
         // Like the type, the target has no default, so leaving it unset fails only here, after
         // Hibernate has already been configured for the unit.
         return Target.valueOf(target);
      }
      catch (IllegalArgumentException e)
      {
         throw new MojoExecutionException("\nNot a valid export target!");
      }
      catch (NullPointerException e)
      {
         throw new MojoExecutionException("\nNo export target set!");
      }
   }
   
   /** 
    * Executes a schema export for the given persistence unit.
    * 
    * @param classLoader the class loader containing persistence.xml and jars
    * @param persistenceUnitName
    * @param destination
    * @param create
    * @param format If set to true then format the SQL
    * @throws MojoExecutionException
    */
   protected void export(ClassLoader classLoader, String persistenceUnitName, String destination, boolean create, boolean format) throws MojoExecutionException
   {
      getLog().info("Starting schema export [" + persistenceUnitName + "]");
      
      // Hibernate looks up persistence.xml and entity classes through the context class loader, so
      // it must see the project classpath. The previous loader is not restored afterwards.
      Thread.currentThread().setContextClassLoader(classLoader);

      // Create JPA configuration needed by Hibernate
      Properties properties = new Properties();
      // The plugin's dialect is passed as an override, so every unit is exported with the same
      // dialect whatever persistence.xml says.
      properties.setProperty(DIALECT, dialect);
      Ejb3Configuration cfg = new Ejb3Configuration().configure(persistenceUnitName, properties);
      // Get configuration directly from Hibernate
      Configuration hbmcfg = cfg.getHibernateConfiguration();
      
      // Create export
      SchemaExport schemaExport = new SchemaExport(hbmcfg);
      // Set configuration for export
      schemaExport.setOutputFile(destination);
      schemaExport.setDelimiter(delimiter);
      schemaExport.setFormat(format);
      schemaExport.setHaltOnError(haltOnError);
      // The target is parsed before the type, so a missing target is reported first. Both are
      // parsed again for every unit.
      schemaExport.execute(interpretTarget(target), interpretType(type));
      
      getLog().info("Schema exported to " + destination);
   }
   
   /**
    * Creates a file name for the given persistence unit taking into account what kind of database it is.
    * @param persistenceUnitName
    * @return A file name based for a given persistence unit.
    */
   protected String createFileName(String persistenceUnitName)
   {
      String prefix = project.getArtifactId();
      // Example: artifact "app", unit "pu" and dialect "org.hibernate.dialect.H2Dialect" give
      // "app.pu.H2Dialect.sql". A dialect with no dot is used whole.
      return prefix + "." + persistenceUnitName + "." + dialect.substring(dialect.lastIndexOf('.') + 1) + ".sql";
   }
   
   /**
    * Perform schema export for all persistence units found in the JPA persistence descriptor.
    */
   public void execute() throws MojoExecutionException, MojoFailureException
   {
      // First create classloader that includes project dependencies
      ClassLoader classLoader = null;
      try
      {
        getLog().debug("Creating ClassLoader for project-dependencies...");
        List<String> classpathFiles = getClasspathElements();
        URL[] urls =  new URL[classpathFiles.size()];
        for (int i = 0; i < classpathFiles.size(); i++)
        {
           getLog().debug("Dependency: " + classpathFiles.get(i));
           // For an existing directory, File.toURI ends the URL with a slash, which URLClassLoader
           // needs to treat the entry as a directory rather than a jar.
           urls[i] = new File(classpathFiles.get(i)).toURI().toURL();
        }
        
        // The parent is the plugin's loader, and lookups go to the parent first, so Hibernate
        // classes come from the plugin and project classes come from these URLs.
        classLoader = new URLClassLoader(urls, this.getClass().getClassLoader());
      }
      catch (Exception e)
      {
         getLog().error("Error while creating ClassLoader!", e);
         throw new MojoExecutionException(e.getMessage());
      }
      
      // Only the first persistence.xml on the combined classpath is read, and the plugin's own
      // classpath is searched first.
      InputStream is = classLoader.getResourceAsStream("META-INF/persistence.xml");
      if (is != null)
      {
         List<String> persistenceUnitNames = getPersistenceUnitNames(is);
         Iterator<String> pnIter = persistenceUnitNames.iterator();
         
         File outputDir = new File(this.outputDirectory);
         if (!outputDir.exists())
         {
            // The directory is created before any export writes its file into it.
            outputDir.mkdirs();
         }
         while (pnIter.hasNext())
         {
            String persistenceUnitName = pnIter.next();
            // Duplicate unit names produce the same destination, so a later export overwrites an
            // earlier one.
            String destination = this.outputDirectory + File.separator + createFileName(persistenceUnitName);
            export(classLoader, persistenceUnitName, destination, false, formatsql);
         }
      }
      else
      {
         // This defaults to true, so a project without a descriptor fails the build unless the
         // parameter is turned off.
         if (haltOnNoDescriptor)
         {
            throw new MojoExecutionException("\nNo JPA persistence.xml found");
         }
         this.getLog().info("\nNo JPA persistence.xml, skipping export");
      }
   }
   
   /**
    * Callback class for persistence descriptor parsing used for retrieving all persistent unit names.
    */
   @SuppressWarnings("unchecked")
   protected class PersistentUnitHandler extends DefaultHandler
   {
      private final String PERSISTENT_UNIT = "persistence-unit";
      private final String PERSISTENT_UNIT_NAME = "name";
      private List<String> persistentUnitNames = new ArrayList<String>();
      
      @Override
      public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
      {
         // The element is matched by its raw qualified name, so a namespace-prefixed
         // persistence-unit element is not found. A unit without a name attribute adds a null
         // entry.
         if (qName.equals(PERSISTENT_UNIT))
         {
            persistentUnitNames.add(atts.getValue(PERSISTENT_UNIT_NAME));
         }
      }
      
      List<String> getPersistenceUnitNames()
      {
         return persistentUnitNames;
      }
   }
}
