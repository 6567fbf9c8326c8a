/*
 * Shared helpers for the plugin's goals. File helpers list .sql files, group them by the dialect
 * segment of their names, read them into semicolon-terminated statements and write text out as
 * UTF-8. String helpers check whether a word appears outside quotes or brackets, pull a regex
 * group from a statement and join statements. XPath helpers bind the prefix p to the document
 * root's namespace so the editors can address persistence.xml elements.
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
import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.XPath;

public class Util {
    /**
     * Dialect names compared with case-sensitive equals against the second-to-last dot segment of
     * each SQL file name.
     */
    public static final Set<String> DIALECTS = new HashSet<String>() {{
        add("DB2Dialect");
        add("H2Dialect");
        add("MySQL5InnoDBDialect");
        add("Oracle10gDialect");
        add("PostgreSQLDialect");
        add("SQLServer2008Dialect");
    }};
    public static final String SQL_DELIMITER = ";";
    /**
     * Joining with this puts a blank line and a four-space indent between consecutive statements.
     */
    public static final String SQL_SEPARATOR = "\n\n    ";

    public static void writeFile(File outputFile, String content) throws MojoExecutionException {
        try {
            File outputDir = outputFile.getParentFile();
            // Missing parent directories are created first so the writer can open the file.
            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }

            if (!outputFile.exists()) {
                outputFile.createNewFile();
            }

            // PrintWriter truncates any existing content, so the file ends up holding only the
            // given text.
            PrintWriter writer = new PrintWriter(outputFile, "UTF-8");
            writer.write(content);
            writer.close();
        } catch (FileNotFoundException e) {
            throw new MojoExecutionException("File not found " + outputFile);
        } catch (UnsupportedEncodingException e) {
            throw new MojoExecutionException("Unsupported encoding UTF-8");
        } catch (IOException e) {
            throw new MojoExecutionException(
                "An error occured while creating file " + outputFile);
        }
    }

    // Loads the sql statements that ends with the semicolon (;) character.
    public static List<String> loadSqlStatementsFromFile(File sqlFile)
        throws MojoExecutionException {
        BufferedReader br = null;
        List<String> sqlStatements = new ArrayList<String>();
        try {
            br = new BufferedReader(new InputStreamReader(
                new FileInputStream(sqlFile)));

            StringBuilder sb = new StringBuilder();
            String line = br.readLine();

            // Lines accumulate with newline terminators until a line whose end, ignoring trailing
            // whitespace, is the delimiter. That block becomes one trimmed statement. Any text
            // after the last such line is not returned.
            while (line != null) {
                sb.append(line);
                sb.append('\n');

                Pattern pattern = Pattern.compile(".*" + Util.SQL_DELIMITER + "\\s*$");
                Matcher matcher = pattern.matcher(line);

                if (matcher.matches()) {
                    sqlStatements.add(sb.toString().trim());
                    sb = new StringBuilder();
                }
                line = br.readLine();
            }
        } catch (FileNotFoundException e) {
            throw new MojoExecutionException("File " + sqlFile.getName() + " not found.");
        } catch (IOException e) {
            throw new MojoExecutionException(
                "An error occurred while reading file " + sqlFile.getName());
        } finally {
            try {
                // Closing runs even after a read failure; a close failure replaces any earlier
                // exception with its own.
                if (br != null)
                    br.close();
            } catch (IOException e) {
                throw new MojoExecutionException(
                    "An error occurred while trying to close file " + sqlFile.getName());
            }
        }

        return sqlStatements;
    }

    public static String getObjectName(String sql, String token) {
        // Token is wrapped as (?is).*token.*, so the match ignores case, spans newlines and may
        // sit anywhere in sql. Token must define capture group 1. Because the leading .* is
        // greedy, the last occurrence wins. For example "create table Foo (id int)" with the
        // create-table pattern returns "Foo", and no match returns null.
        Pattern pattern = Pattern.compile("(?is).*" + token + ".*");
        Matcher matcher = pattern.matcher(sql);

        if (matcher.matches()) {
            return matcher.group(1);
        } else {
            return null;
        }
    }

    public static Map<String, Set<File>> groupSqlFilesByDialects(Set<String> dialects,
        Set<File> sqlFiles) {
        Map<String, Set<File>> groupedSqlFiles = new HashMap<String, Set<File>>();

        // Every dialect gets an entry even when no file matches, so callers iterate all dialects.
        // Files whose dialect segment is not in the set belong to no group.
        for (String dialect: dialects) {
            if (!groupedSqlFiles.containsKey(dialect)) {
                groupedSqlFiles.put(dialect, new HashSet<File>());
            }

            for (File sqlFile: sqlFiles) {
                if (getSqlFileDialect(sqlFile).equals(dialect)) {
                    groupedSqlFiles.get(dialect).add(sqlFile);
                }
            }
        }

        return groupedSqlFiles;
    }

    public static Set<File> getSqlFiles(String dirPath) {
        Set<File> sqlFiles = new HashSet<File>();
        // listFiles returns null when the path is missing or not a directory, which gives an empty
        // set. Only direct children are examined.
        File[] files = new File(dirPath).listFiles();

        if (files != null) {
            for (File f: files) {
                if (f.isFile() && getFileExtension(f).equals("sql")) {
                    sqlFiles.add(f);
                }
            }
        }

        return sqlFiles;
    }

    public static String getFileExtension(File file) {
        String extension = "";
        String fileName = file.getName();
        int i = fileName.lastIndexOf('.');

        // Requiring i > 0 means a name starting with its only dot has no extension. For example
        // "a.H2Dialect.sql" gives "sql", while ".sql" and "README" give an empty string.
        if (i > 0) {
            extension = fileName.substring(i + 1);
        }

        return extension;
    }

    public static String getSqlFileDialect(File sqlFile) {
        String dialect = "";
        String fileName = sqlFile.getName();
        String[] split = fileName.split("\\.");

        // Takes the segment before the last dot. For example "schema.H2Dialect.sql" gives
        // "H2Dialect", "x.sql" gives "x", and a name without a dot gives an empty string.
        if (split.length > 1) {
            dialect = split[split.length - 2];
        }

        return dialect;
    }

    // Returns true if the word occurs in the statement outside of every kind of
    // quotes, backquotes and brackets (escaped ones are ignored).
    public static boolean statementContains(String sql, String text) {
        // True only if the word is found outside pairs of each of the four delimiter kinds. The
        // match is a case-insensitive substring test, so "dropped" also contains "drop".
        return isWordNotNestedIn(sql, text, "'") &&
            isWordNotNestedIn(sql, text, "\"") &&
            isWordNotNestedIn(sql, text, "`") &&
            isWordNotNestedIn(sql, text, "[\\[\\]]");
    }

    public static boolean isWordNotNestedIn(String sentence, String word, String token) {
        // Remove escapes containing given token in sentence
        String removedEscapes = sentence.replaceAll("\\\\" + token, "");

        // Token is used as a regex, so the bracket form splits on either '[' or ']'.
        String[] chunks = removedEscapes.split(token);

        // Example: "a 'drop' b" with token ' splits into ["a ", "drop", " b"]; chunks 0 and 2 lack
        // "drop", so the result is false. Without any token the whole sentence is chunk 0.
        for (int i = 0; i < chunks.length; i += 2) {
            // Even chunks lie outside the token pairs
            if (chunks[i].toLowerCase().contains(word.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    public static String join(List<String> list) {
        return join(list, null);
    }

    /**
     * A null conjunction concatenates the items directly. An empty list gives an empty string, and
     * ["a","b"] with ", " gives "a, b".
     */
    public static String join(List<String> list, String conjunction) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;

        for (String item: list) {
            if (first) {
                first = false;
            } else if (conjunction != null) {
                sb.append(conjunction);
            }

            sb.append(item);
        }
        return sb.toString();
    }

    public static String removeSemicolon(String sql) {
        // Drops one semicolon at the very end plus any whitespace after it: "x;  " becomes "x".
        return sql.replaceAll(";\\s*$", "");
    }

    public static void dumbDeleteDir(String dirPath) throws IOException {
        File dir = new File(dirPath);
        // Deletes only direct entries, then the directory itself. File.delete signals failure by
        // return value rather than by throwing, so this method does not throw when entries remain.
        File[] files = dir.listFiles();

        if (files != null) {
            for (File f: files) {
                f.delete();
            }
        }
        dir.delete();
    }

    public static Node selectSingleNode(String xpath, Document doc) {
        Map<String, String> ns = new HashMap<String, String>();
        // Binds p to the root element's namespace URI, so the XPath expressions used by the
        // editors must prefix each element step with p:.
        ns.put("p", doc.getRootElement().getNamespace().getStringValue());

        XPath xprops = doc.createXPath(xpath);
        xprops.setNamespaceURIs(ns);

        // Returns the first node in document order, or null if nothing matches.
        return xprops.selectSingleNode(doc);
    }

    public static List<Node> selectNodes(String xpath, Document doc) {
        Map<String, String> ns = new HashMap<String, String>();
        // Uses the same p binding as selectSingleNode but returns every matching node.
        ns.put("p", doc.getRootElement().getNamespace().getStringValue());

        XPath xprops = doc.createXPath(xpath);
        xprops.setNamespaceURIs(ns);

        return xprops.selectNodes(doc);
    }
}
