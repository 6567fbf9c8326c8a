/*
 * Merges the per-unit SQL export files into one script per dialect. Files from the input directory
 * are grouped by dialect, and their statements are read in turn. A statement is kept only if its
 * canonical form has not been seen before. Drop statements are left out unless preserveDrops is
 * set. The goal fails if two different create-table statements name the same table.
 */
package org.hibernate.plugins;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.hibernate.plugins.util.Util;

/**
 * Merges the exported SQL files into one file per dialect, removing duplicate statements that come
 * from different persistence units.
 *
 * @goal schema-consolidate
 */
public class SchemaConsolidate 
   extends AbstractMojo
{  
   /**
    * @parameter default-value="${project.build.directory}/generated-sql/export"
    * @required
    * @readonly
    */
   private String inputDir;
   
   /**
    * @parameter default-value="${project.build.directory}/generated-sql"
    * @required
    * @readonly
    */
   private String outputDir;

   /**
    * @parameter default-value=false
    */
   private boolean preserveDrops;

   public void execute()
           throws MojoExecutionException, MojoFailureException
   {
      // Every dialect group is merged before any file is written, so a mapping conflict in one
      // dialect leaves no output files at all.
      Set<File> sqlFiles = Util.getSqlFiles(inputDir);
      Map<String, Set<File>> groupedSqlFiles = Util.groupSqlFilesByDialects(Util.DIALECTS, sqlFiles);

      Map<String, String> groupedConsolidatedSqls = new HashMap<String, String>();
      for (String dialect : groupedSqlFiles.keySet())
      {
         String consolidatedSqls = consolidateSqlFiles(groupedSqlFiles.get(dialect), preserveDrops);
         groupedConsolidatedSqls.put(dialect, consolidatedSqls);
      }
      for (String dialect : groupedConsolidatedSqls.keySet())
      {
         // The output name is the dialect key plus ".sql", so each dialect overwrites its own file
         // on each run.
         String outputFile = this.outputDir + "/" + dialect + ".sql";
         Util.writeFile(new File(outputFile), groupedConsolidatedSqls.get(dialect));
      }
   }

   /**
    * Within each dialect, the first copy of a statement met in the file set's iteration order is
    * the one kept, and it is kept with its original text. The sets are local, so a duplicate is
    * only detected within the same dialect.
    */
   private String consolidateSqlFiles(Set<File> sqlFiles, boolean preserveDrops) throws MojoExecutionException, MojoFailureException
   {
      Set<String> uniqueSqls = new HashSet<String>();
      List<String> resultSqls = new ArrayList<String>();
      Set<String> objectNames = new HashSet<String>();
      
      for (File sqlFile : sqlFiles)
      {
         List<String> sqlStatements = Util.loadSqlStatementsFromFile(sqlFile);
         for (String sqlStatement : sqlStatements)
         {
            // With preserveDrops false, any statement for which statementContains reports "drop"
            // is skipped before deduplication.
            if (preserveDrops || (!Util.statementContains(sqlStatement, "drop") )) {

               String canonicalSql = createCanonicalSql(sqlStatement);   
               if (!uniqueSqls.contains(canonicalSql))
               {
                  uniqueSqls.add(canonicalSql);
                  resultSqls.add(sqlStatement);

                  // This check runs only for statements that survived deduplication. An identical
                  // create table from a second unit is skipped silently, but a differing one with
                  // the same table name fails the goal.
                  String objectName = Util.getObjectName(sqlStatement, "create\\s+table\\s+(\\w+)");
                  if (objectName != null)
                  {
                     if (objectNames.contains(objectName))
                     {
                        throw new MojoFailureException("There are two DDL statements with the same name but different mappings. " +
                                "The name of the table is '" + objectName + "'.");
                     }
                     else
                     {
                        objectNames.add(objectName);
                     }
                  }
               }
            }
         }
      }
      
      return Util.join(resultSqls, Util.SQL_SEPARATOR);
   }

   /**
    * Builds the comparison key only, with surrounding whitespace removed and generated foreign-key
    * names collapsed.
    */
   private String createCanonicalSql (String sql)
   {
      String result = sql.trim();
      
      if (!Util.statementContains(sql, "drop"))
      {
         // For example, "alter table a add constraint FK3A9B foreign key" and the same statement
         // with FK77C0 both become "... constraint FK foreign key" and count as duplicates.
         result = result.replaceAll("FK[A-F0-9]+","FK");
      }
      return result;
   }
}
