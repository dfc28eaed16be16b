/*
 * Holds pharmacy facility details; toString and sorting both use the Property field.
 */
package com.elvera.wellspanmobileapp.Models;

public class Pharmacy implements Comparable<Pharmacy> {

    public String FacilityID;
    public String Name;
    public String Property;
    public String Address;
    public String City;
    public String State;
    public String Zip;

    /**
     * Leaves Property null, so instances built this way return null from toString and cannot be
     * the receiver of compareTo.
     */
    public Pharmacy(String id, String name){
        this.FacilityID = id;
        this.Name = name;
    }

    public Pharmacy(String id, String name, String property, String address, String city, String state, String zip){
        this.FacilityID = id;
        this.Name = name;
        this.Property = property;
        this.Address = address;
        this.City = city;
        this.State = state;
        this.Zip = zip;
    }

    public String getFacilityID() {
        return FacilityID;
    }

    @Override
    public String toString() {
        return Property;
    }

    /**
     * Sorts alphabetically by Property string; both Property values must be non-null.
     */
    @Override
    public int compareTo(Pharmacy o) {
        return this.Property.compareTo(o.Property);
    }
}
