package org.hibernate.plugins;

import java.util.List;

/**
 * Standard JPA2 schema export that works on the context of the project, refers to Compile scope.
 * 
 * @requiresDependencyResolution compile
 * @goal schemaExport
 * @phase process-classes
 */
public class JPA2SchemaExportMojo extends AbstractJPA2SchemaExport
{
   /**
    * @parameter default-value="${project.compileClasspathElements}"
    * @required
    * @readonly
    */
   private List<String> compileClasspathElements;
   
   @Override
   protected List<String> getClasspathElements()
   {
      return compileClasspathElements;
   }
}
