/*
 * Provides static helpers for a Maven plugin that handles dialect-specific SQL schema files. Files
 * are found in a directory by their .sql extension, grouped by the dialect name taken from the
 * second-to-last dot-separated part of their names, and then split into statements on line-ending
 * semicolons. The string helpers search statements case-insensitively outside quoted or bracketed
 * text, extract object names with caller-supplied regexes, and rejoin or strip statements. File
 * and IO failures are rethrown as MojoExecutionException so the build fails with a message.
 */
package org.hibernate.plugins.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.maven.plugin.MojoExecutionException;

public class Util{

    public static final Set<String> DIALECTS = new HashSet<String>(){
        {
            add("DB2Dialect");
            add("H2Dialect");
            add("MySQL5InnoDBDialect");
            add("Oracle10gDialect");
            add("PostgreSQLDialect");
            add("SQLServer2008Dialect");
        }
    };

    public static final String SQL_DELIMITER = ";";
    public static final String SQL_SEPARATOR = "\n\n    ";

    public static void writeFile(File outputFile, String content) throws MojoExecutionException {

        try {

            File outputDir = outputFile.getParentFile();

            // if the directory does not exist, create it
            if(!outputDir.exists())
                outputDir.mkdirs();

            if(!outputFile.exists())
                outputFile.createNewFile();

            // PrintWriter truncates any existing content, so the file ends up holding exactly the
            // given content, encoded as UTF-8.
            PrintWriter writer = new PrintWriter(outputFile, "UTF-8");

            writer.write(content);

            writer.close();

        } catch (FileNotFoundException e) {
            throw new MojoExecutionException("File not found " + outputFile);
        } catch (UnsupportedEncodingException e) {
            throw new MojoExecutionException("Unsupported encoding UTF-8");
        } catch (IOException e) {
            throw new MojoExecutionException("An error occured while creating file " + outputFile);
        }
    }

    public static List<String> loadSqlStatementsFromFile(File sqlFile) throws MojoExecutionException{

        BufferedReader br = null;
        List<String> sqlStatements = new ArrayList<String>();

        try {

            // The reader uses the platform default charset, unlike writeFile, which always writes
            // UTF-8.
            br = new BufferedReader(new InputStreamReader(new FileInputStream(sqlFile)));
            StringBuilder sb = new StringBuilder();

            String line = br.readLine();

            while (line != null) {

                sb.append(line);
                sb.append('\n');

                // if line ends with ;, assume end of statement
                Pattern pattern = Pattern.compile(".*;\\s*$");
                Matcher matcher = pattern.matcher(line);

                // Lines keep accumulating until one ends with a semicolon, optionally followed by
                // whitespace. That whole block, trimmed, becomes one statement, so a statement can
                // span several lines, and lines in front of it stay part of its text.
                if (matcher.matches()) {
                    sqlStatements.add(sb.toString().trim());
                    sb = new StringBuilder();
                }

                line = br.readLine();
            }

        } catch (FileNotFoundException e) {
            throw new MojoExecutionException("File " + sqlFile.getName() + " not found.");
        } catch (IOException e) {
            throw new MojoExecutionException("An error occurred while reading file " + sqlFile.getName());
        } finally {
            try {
                if (br != null)br.close();
            } catch (IOException e) {
                throw new MojoExecutionException("An error occurred while trying to close file " + sqlFile.getName());
            }
        }

        return sqlStatements;
    }

    public static String getObjectName(String sql, String token){

        // the token is expected to contain a capture group holding the object name
        Pattern pattern = Pattern.compile("(?is).*" + token + ".*");
        Matcher matcher = pattern.matcher(sql);

        if(matcher.matches()){
            return matcher.group(1);
        }else
            return null;
    }

    // group together a set of sql files, related to a certain dialect
    public static Map<String, Set<File>> groupSqlFilesByDialects(Set<String> dialects, Set<File> sqlFiles){

        // Every requested dialect gets a key, even one with no matching files. Files whose name
        // yields a dialect outside the set are left out.
        Map<String, Set<File>> groupedSqlFiles = new HashMap<String, Set<File>>();

        for(String dialect : dialects){

            // if map not yet contains a set for this dialect, create a new set and add it
            if(!groupedSqlFiles.containsKey(dialect)){
                groupedSqlFiles.put(dialect, new HashSet<File>());
            }

            for(File sqlFile : sqlFiles){

                // get the dialect of this sql file and check if it is the same as dialect
                if (getSqlFileDialect(sqlFile).equals(dialect)) {
                    groupedSqlFiles.get(dialect).add(sqlFile);
                }
            }
        }
        return groupedSqlFiles;
    }

    public static Set<File> getSqlFiles(String dirPath){

        Set<File> sqlFiles = new HashSet<File>();
        File[] files = new File(dirPath).listFiles();

        if(files != null){
            for(File f : files){
                // A directory that does not exist or cannot be listed makes listFiles return null,
                // which yields an empty set.
                if(f.isFile() && getFileExtension(f).equals("sql")){
                    sqlFiles.add(f);
                }
            }
        }

        return sqlFiles;
    }

    public static String getFileExtension(File file){

        String extension = "";
        String fileName = file.getName();

        int i = fileName.lastIndexOf('.');

        // Requiring i > 0 means a name such as ".sql" has no extension. For "a.b.sql" the
        // extension is "sql".
        if (i > 0) {
            extension = fileName.substring(i+1);
        }

        return extension;
    }

    public static String getSqlFileDialect(File sqlFile){

        String dialect = "";
        String fileName = sqlFile.getName();
        String[] split = fileName.split("\\.");

        // if the file name has dots in it, get the dialect, which should appear between the last 2 dots
        if (split.length > 1) {

            // For "schema.H2Dialect.sql" the split gives ["schema", "H2Dialect", "sql"], so the
            // dialect is "H2Dialect". For "schema.sql" it is "schema".
            dialect = split[split.length - 2];
        }

        return dialect;
    }

    public static boolean statementContains(String sql, String text){
        // Returns true only if each of the four checks finds the text outside that kind of
        // quoting. The last token is a regex character class that matches either square bracket.
        return isWordNotNestedIn(sql, text, "'")
                && isWordNotNestedIn(sql, text, "\"")
                && isWordNotNestedIn(sql, text, "`")
                && isWordNotNestedIn(sql, text, "[\\[\\]]");
    }

    public static boolean isWordNotNestedIn(String sentence, String word, String token){

        // remove escaped tokens
        String removedEscapes = sentence.replaceAll("\\\\" + token,"");

        String[] chunks = removedEscapes.split(token);

        // Even-indexed chunks lie outside token pairs. For "a 'b' c" split on ', the chunks are "a
        // ", "b" and " c", so "c" counts as found and "b" does not.
        for(int i = 0; i < chunks.length; i += 2){

            if(chunks[i].toLowerCase().contains(word.toLowerCase())){
                return true;
            }
        }

        return false;
    }

    public static String join(List<String> list){
        return join(list, null);
    }

    public static String join(List<String> list, String conjunction){

        StringBuilder sb = new StringBuilder();
        boolean first = true;

        for (String item : list){

            if (first){
                first = false;
            }else if (conjunction != null){
                sb.append(conjunction);
            }

            sb.append(item);
        }

        return sb.toString();
    }

    public static String removeSemicolon(String sql){
        // Only a semicolon at the very end, together with any trailing whitespace, is removed.
        // "drop table x;  " becomes "drop table x".
        return sql.replaceAll(SQL_DELIMITER + "\\s*$", "");
    }
}
