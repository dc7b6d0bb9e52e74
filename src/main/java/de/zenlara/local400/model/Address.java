/*
 * Holds a name, street, city and zip code as four mutable strings. The constructor and each setter
 * store the given value as it is, with no checks, so any field may be null or empty, and each
 * getter returns whatever was last stored.
 */
package de.zenlara.local400.model;

/**
 * Base class of the customer and the service provider address.
 */
public class Address {

    private String name;
    private String street;
    private String city;
    private String zipCode;

    public Address(String name, String street, String city, String zipCode) {
        this.name = name;
        this.street = street;
        this.city = city;
        this.zipCode = zipCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }
}
