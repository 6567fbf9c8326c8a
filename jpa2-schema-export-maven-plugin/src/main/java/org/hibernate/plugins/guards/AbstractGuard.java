/*
 * Rewrites DDL statements so that they can be run again without failing. safeGuard picks one hook
 * from the statement kind, and subclasses supply the table hooks for their dialect. The helpers
 * below either wrap the statement in a call to execute_if_exists or execute_if_not_exists, or
 * insert an "if exists" or "if not exists" clause through the TOKENS patterns.
 */
package org.hibernate.plugins.guards;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.plugins.util.Util;

public abstract class AbstractGuard implements Guard
{
   /**
    * Keys are the tokens accepted by decorateWithIf and decorateWithIfNot. Each value is a
    * case-insensitive pattern whose group 1 captures the object name.
    */
   public static final Map<String, String> TOKENS = new HashMap<String, String>()
   {
      {
         put("create table",    "(?i)create\\s+table\\s+(\\w+)");
         put("drop table",      "(?i)drop\\s+table\\s+(\\w+)");
         put("create sequence", "(?i)create\\s+sequence\\s+(\\w+)");
         put("drop sequence",   "(?i)drop\\s+sequence\\s+(\\w+)");
      }
   };

   @Override
   public String safeGuard(String sql)
   {
      // Only the first matching branch runs, and create table is tested first. A statement that
      // matches no branch is returned unchanged.
      String result = sql;
      if (Util.statementContains(sql, "create table"))
      {
         result = this.safeGuardCreateTable(sql);
      }
      else if (Util.statementContains(sql, "create sequence"))
      {
         result = this.safeGuardCreateSequence(sql);
      }
      else if (Util.statementContains(sql, "drop table"))
      {
         result = this.safeGuardDropTable(sql);
      }
      else if (Util.statementContains(sql, "drop sequence"))
      {
         result = this.safeGuardDropSequence(sql);
      }
      else if (Util.statementContains(sql, "alter table"))
      {
         result = this.safeGuardAlterTable(sql);
      }
      return result;
   }
   
   public abstract String safeGuardCreateTable(String sql);
   
   /**
    * Dialects without sequences keep this default, so a sequence statement makes safeGuard throw.
    */
   public String safeGuardCreateSequence(String sql)
   {
      throw new IllegalArgumentException("This dialect of database does not support sequences");
   }
   
   public abstract String safeGuardDropTable(String sql);
   
   public String safeGuardDropSequence(String sql)
   {
      throw new IllegalArgumentException("This dialect of database does not support sequences");
   }
   
   public abstract String safeGuardAlterTable(String sql);
   
   public String decorateWithCall(String sql)
   {
      return "call " + sql;
   }
   
   public String decorateWithExecuteIf(String sql)
   {
      // Do not decorate if the decoration already exists.
      if (Util.statementContains(sql, "execute_if_exists"))
      {
         return sql;
      }
      
      // The statement goes inside a quoted argument with its semicolon removed and its quotes
      // doubled, and one semicolon is appended after the call.
      return this.decorateWithCall("execute_if_exists('" + Util.removeSemicolon(sql).replace("'", "''") + "')") + ";";
   }
   
   public String decorateWithExecuteIfNot(String sql)
   {
      // Do not decorate if the decoration already exists.
      if (Util.statementContains(sql, "execute_if_not_exists"))
      {
         return sql;
      }
      
      return this.decorateWithCall("execute_if_not_exists('" + Util.removeSemicolon(sql).replace("'", "''") + "')") + ";";
   }
   
   public String decorateWithIfNot(String token, String sql)
   {
      if (!Util.statementContains(sql, "if not exists") && TOKENS.containsKey(token))
      {
         // The whole match is replaced with the lowercase token. For example, "CREATE TABLE Foo
         // (id int)" becomes "create table if not exists Foo (id int)".
         return sql.replaceAll(TOKENS.get(token), token + " if not exists $1");
      }
      else
      {
         return sql;
      }
   }
   
   public String decorateWithIf(String token, String sql)
   {
      if (!Util.statementContains(sql, "if exists") && TOKENS.containsKey(token))
      {
         // If the token is not a key in TOKENS, the statement is returned as is. Only statements
         // not already containing "if exists" are rewritten.
         return sql.replaceAll(TOKENS.get(token), token + " if exists $1");
      }
      else
      {
         return sql;
      }
   }
}
