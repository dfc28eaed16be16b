/*
 * Holds a prescription refill order: patient contact details, pharmacy, source and its list of
 * Refills. The order's status is derived from its dates and its refills, and orders sort by
 * creation date.
 */
package com.elvera.wellspanmobileapp.Models;

import java.util.ArrayList;

public class Order implements Comparable<Order>{
    public String RxKey;
    public String DateCreated;
    public String DateCompleted;
    public String LocationID;
    public String UserID;
    public String FirstName;
    public String LastName;
    public String DOB;
    public String SMS;
    public String Email;
    public String Comments;
    public String SourceSystem;
    public Boolean IsOtherEntry;
    public Pharmacy Pharmacy;
    public ArrayList<Refill> Refills;

    public Order(String pharmacyID, String firstName, String lastName, String dob, String sms, String email, String comments, String userid, Boolean IsOtherEntry, String origin, ArrayList<Refill> refills) {
        LocationID = pharmacyID;
        FirstName = firstName;
        LastName = lastName;
        DOB = dob;
        SMS = sms;
        Email = email;
        Comments = comments;
        SourceSystem = origin;
        Refills = refills;
        UserID = userid;
        this.IsOtherEntry = IsOtherEntry;
    }

    /**
     * Completion of the order wins over refill state; otherwise any single started refill makes
     * the whole order "In Progress". Refills must be non-null here.
     */
    public String getStatus() {
        if(DateCompleted != null)
            return "Completed";

        for(Refill r : Refills) {
            if(r.DateStarted != null)
                return "In Progress";
        }

        return "Submitted";
    }

    /**
     * True as soon as any refill carries a non-null Note.
     */
    public boolean hasAttachment() {
        for(Refill r : Refills) {
            if(r.Note != null)
                return true;
        }

        return false;
    }

    /**
     * Compares DateCreated as plain strings, so the order is lexicographic. When either date is
     * null the two orders compare as equal.
     */
    @Override
    public int compareTo(Order o) {
        if(this.DateCreated != null && o.DateCreated != null)
            return this.DateCreated.compareTo(o.DateCreated);

        return 0;
    }
}
