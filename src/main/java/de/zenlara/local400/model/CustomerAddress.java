/*
 * Adds a comments string to Address; only the constructor sets it, and afterwards it is only read.
 */
package de.zenlara.local400.model;

/**
 * Contains the Customer address model.
 */
public class CustomerAddress extends Address {

    private String comments;

    public CustomerAddress(String name, String street, String city, String zipCode, String comments) {
        // The four address parts are passed to Address unchanged.
        super(name, street, city, zipCode);
        this.comments = comments;
    }

    public String getComments() {
        return comments;
    }
}
