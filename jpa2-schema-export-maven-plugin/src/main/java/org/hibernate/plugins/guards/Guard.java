package org.hibernate.plugins.guards;

/**
 * Base for all vendor SQL guard implementations.
 */
public interface Guard
{
   /**
    * Safe guard the SQL statement passed in so it can be re-executed without 
    * a problem. For example, add an conditional if, that checks if the operation
    * has already been performed.
    * 
    * @param sql
    * @return  The decorated SQL statement.
    */
   String safeGuard(String sql);
}
