/*
 * Checks the statement dispatch and decoration helpers of AbstractGuard through two stub guards.
 * TagGuard overrides only the table hooks and prefixes each input with its hook name.
 * SequenceGuard adds the sequence hooks. Tagged output therefore shows which method safeGuard
 * chose, and untagged output shows that none was chosen.
 */
package org.hibernate.plugins.guards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class GuardTest
{
   /**
    * Leaves the sequence hooks to AbstractGuard's defaults, which the second test expects to
    * throw.
    */
   private static class TagGuard extends AbstractGuard
   {
      public String safeGuardCreateTable(String sql)
      {
         return "create-table:" + sql;
      }

      public String safeGuardDropTable(String sql)
      {
         return "drop-table:" + sql;
      }

      public String safeGuardAlterTable(String sql)
      {
         return "alter-table:" + sql;
      }
   }

   private static class SequenceGuard extends TagGuard
   {
      public String safeGuardCreateSequence(String sql)
      {
         return "create-sequence:" + sql;
      }

      public String safeGuardDropSequence(String sql)
      {
         return "drop-sequence:" + sql;
      }
   }

   @Test
   public void safeGuardSendsEachStatementToItsMethod()
   {
      Guard guard = new SequenceGuard();

      assertEquals("create-table:create table A (id int);", guard.safeGuard("create table A (id int);"));
      assertEquals("create-sequence:create sequence S;", guard.safeGuard("create sequence S;"));
      // Upper-case DROP TABLE still reaches the drop-table hook, so the matching ignores case.
      assertEquals("drop-table:DROP TABLE A;", guard.safeGuard("DROP TABLE A;"));
      assertEquals("drop-sequence:drop sequence S;", guard.safeGuard("drop sequence S;"));
      assertEquals("alter-table:alter table A add x int;", guard.safeGuard("alter table A add x int;"));
      // The insert is returned untouched even though its quoted text contains create table.
      assertEquals("insert into A values ('create table');", guard.safeGuard("insert into A values ('create table');"));
   }

   @Test
   public void defaultSequenceMethodsThrow()
   {
      for (String sql : new String[] {"create sequence S;", "drop sequence S;"})
      {
         try
         {
            new TagGuard().safeGuard(sql);
            fail(sql);
         }
         catch (IllegalArgumentException e)
         {
            // Both sequence defaults share this one message.
            assertEquals("This dialect of database does not support sequences", e.getMessage());
         }
      }
   }

   @Test
   public void ifClausesAreAddedOnceAndOnlyForKnownTokens()
   {
      AbstractGuard guard = new TagGuard();

      String create = guard.decorateWithIfNot("create table", "CREATE TABLE A (id int);");
      // The clause is inserted in lower case, and the upper-case CREATE TABLE of the input is
      // replaced.
      assertEquals("create table if not exists A (id int);", create);
      // Decorating an already decorated statement returns it unchanged.
      assertEquals(create, guard.decorateWithIfNot("create table", create));

      String drop = guard.decorateWithIf("drop sequence", "drop sequence S;");
      assertEquals("drop sequence if exists S;", drop);
      assertEquals(drop, guard.decorateWithIf("drop sequence", drop));

      // A token the guard has no clause for leaves the statement as it was, with both methods.
      assertEquals("truncate table A;", guard.decorateWithIfNot("truncate table", "truncate table A;"));
      assertEquals("truncate table A;", guard.decorateWithIf("truncate table", "truncate table A;"));
   }

   @Test
   public void executeWrappersAreAddedOnce()
   {
      AbstractGuard guard = new TagGuard();

      String ifExists = guard.decorateWithExecuteIf("alter table A add x int;");
      // The trailing semicolon is dropped, and the statement becomes a quoted argument to the
      // called procedure.
      assertEquals("call execute_if_exists('alter table A add x int');", ifExists);
      assertEquals(ifExists, guard.decorateWithExecuteIf(ifExists));

      String ifNotExists = guard.decorateWithExecuteIfNot("alter table A add x int;");
      assertEquals("call execute_if_not_exists('alter table A add x int');", ifNotExists);
      assertEquals(ifNotExists, guard.decorateWithExecuteIfNot(ifNotExists));

      String quoted = "alter table A add x char(1) default 'n';";
      // Each single quote inside the statement is doubled, so 'n' becomes ''n'' within the outer
      // quotes.
      assertEquals("call execute_if_exists('alter table A add x char(1) default ''n''');", guard.decorateWithExecuteIf(quoted));
      assertEquals("call execute_if_not_exists('alter table A add x char(1) default ''n''');", guard.decorateWithExecuteIfNot(quoted));
   }
}
