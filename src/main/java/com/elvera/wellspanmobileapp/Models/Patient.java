/*
 * Holds a patient's account id and name; toString returns the name alone.
 */
package com.elvera.wellspanmobileapp.Models;

public class Patient {
    public String AccountId;
    public String Name;

    public Patient(String id, String name){
        this.AccountId = id;
        this.Name = name;
    }
    @Override
    public String toString() {
        return Name;
    }
}
