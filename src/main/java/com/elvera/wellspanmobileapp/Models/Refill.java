/*
 * Holds one refill's number, timestamps and note, and derives its status from those timestamps.
 */
package com.elvera.wellspanmobileapp.Models;

public class Refill {
    public String Number;
    public String DateCreated;
    public String DateCompleted;
    public String DateStarted;
    public String Note;

    /**
     * Parameters arrive as completed, started, created, an order that differs from the order the
     * fields are declared in.
     */
    public Refill(String number, String completed, String started, String created, String cancelNotes) {
        Number = number;
        DateCreated = created;
        DateCompleted = completed;
        DateStarted = started;
        Note = cancelNotes;
    }

    public Refill(String num) {
        this.Number = num;
    }

    /**
     * A completed refill reports "Completed" even if it also has a start date.
     */
    public String getStatus() {
        if(DateCompleted != null)
            return "Completed";

        if(DateStarted != null)
            return "In Progress";

        return "Submitted";
    }
}
