package org.hibernate.plugins;

import java.io.File;
import java.io.IOException;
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
 * Consolidate Hibernate generated SQL files for each database into one file per database.
 *
 * Run this Mojo only after all Hibernate generated SQL files are already in inputDir.
 *
 * Two or more SQL files having the same table are merged into one statement.
 *
 * @goal        schema-consolidate
 *
 * @phase       generate-resources
 */
public class SchemaConsolidate extends AbstractMojo {

    /**
     * @parameter
     * @required
     */
    private String inputDir;

    /**
     * @parameter
     */
    private String outputDir;

    /**
     * Preserves DROP statements into schema files.
     *
     * @parameter
     */
    private boolean preserveDrops;

    /**
     * With no .sql files in inputDir, nothing is written or deleted. Otherwise every name in
     * Util.DIALECTS gets an output "<dialect>.sql", even one with no input files (it then gets
     * empty content).
     */
    public void execute() throws MojoExecutionException, MojoFailureException {
        Set<File> sqlFiles = Util.getSqlFiles(inputDir);

        if (!sqlFiles.isEmpty()) {
            Map<String, Set<File>> groupedSqlFiles = Util.groupSqlFilesByDialects(Util.DIALECTS, sqlFiles);
            Map<String, String> groupedConsolidatedSqls = new HashMap<String, String>();

            for (String dialect: groupedSqlFiles.keySet()) {
                String consolidatedSqls = consolidateSqlFiles(groupedSqlFiles.get(dialect), preserveDrops);
                groupedConsolidatedSqls.put(dialect, consolidatedSqls);
            }

            // All output is already held in memory, so the input directory can be deleted before
            // writing. writeFile recreates the directory. Moving the deletion before consolidation
            // would lose the inputs.
            if (outputDir == null) {
                try {
                    Util.dumbDeleteDir(inputDir);
                } catch (IOException e) {
                    throw new MojoExecutionException("Unable to delete directory " + inputDir);
                }
                outputDir = inputDir;
            }

            for (String dialect: groupedConsolidatedSqls.keySet()) {
                String outputFile = outputDir + "/" + dialect + ".sql";
                Util.writeFile(new File(outputFile), groupedConsolidatedSqls.get(dialect));
            }
        }
    }

    /**
     * Keeps the first original text of each distinct canonical statement. Files are read in
     * HashSet order, so the statement order is not tied to file names.
     */
    private String consolidateSqlFiles(Set<File> sqlFiles, boolean preserveDrops)
        throws MojoExecutionException, MojoFailureException {
        Set<String> uniqueSqls = new HashSet<String>();
        List<String> resultSqls = new ArrayList<String>();
        Set<String> objectNames = new HashSet<String>();

        for (File sqlFile: sqlFiles) {
            List<String> sqlStatements = Util.loadSqlStatementsFromFile(sqlFile);

            for (String sqlStatement: sqlStatements) {
                // Any unquoted, case-insensitive occurrence of "drop" skips the statement, even
                // inside a longer word.
                if (!preserveDrops && Util.statementContains(sqlStatement, "drop")) {
                    continue;
                }

                String canonicalSql = createCanonicalSql(sqlStatement);

                if (!uniqueSqls.contains(canonicalSql)) {
                    uniqueSqls.add(canonicalSql);
                    resultSqls.add(sqlStatement);
                    // Only statements new after canonicalization reach this point. Identical table
                    // definitions from several files pass, but two different definitions of one
                    // table name fail the build.
                    String objectName = Util.getObjectName(sqlStatement,
                            "create\\s+table\\s+(?:if\\s+not\\s+exists\\s+)?(\\w+)");

                    if (objectName != null) {
                        if (objectNames.contains(objectName)) {
                            throw new MojoFailureException(
                                "There are two DDL statements with the same name but different mappings. " +
                                "The name of the table is '" + objectName + "'."
                            );
                        } else {
                            objectNames.add(objectName);
                        }
                    }
                }
            }
        }

        return Util.join(resultSqls, Util.SQL_SEPARATOR);
    }

    // Canonicalize given SQL "create table" statement by applying the following transformations:
    //  - Remove the foreign key constraint names, replacing them with the "FK" string
    //
    //  Example:
    //      From |
    //      create table Foo (id integer not null, iid integer not null, constraint
    //      FK_946D8205D395CF7F foreign key (iid) references IE)
    //
    //      To |
    //      create table Foo (id integer not null, iid integer not null, constraint
    //      FK foreign key (iid) references IE)
    private String createCanonicalSql(String sql) {
        // Trimmed so that the same statement with different surrounding whitespace is still
        // treated as a duplicate.
        String result = sql.trim();

        if (!Util.statementContains(sql, "drop")) {
            // Case-sensitive. Only an upper-case "FK_" followed by hex digits is replaced.
            result = result.replaceAll("FK_[0-9A-Fa-f]+", "FK");
        }

        return result;
    }
}
