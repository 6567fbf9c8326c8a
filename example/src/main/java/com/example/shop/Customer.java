/*
 * JPA entity with a Long primary key and a name column.
 */
package com.example.shop;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class Customer {

    @Id
    private Long id;

    private String name;
}
