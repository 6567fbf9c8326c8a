/*
 * Minimal JPA entity with a Long id and a name, the one class listed in the export tests'
 * persistence unit.
 */
package org.hibernate.plugins;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class SampleEntity
{
   @Id
   private Long id;

   private String name;
}
