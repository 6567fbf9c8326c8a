/*
 * JPA entity keyed by a Long id, with a title and an integer price.
 */
package com.example.shop;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class Product {

    @Id
    private Long id;

    private String title;

    private int price;
}
