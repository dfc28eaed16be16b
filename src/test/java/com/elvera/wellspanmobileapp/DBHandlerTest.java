/*
 * Checks DBHandler's seen-message store on the Robolectric application. An unknown id reads back
 * as an empty string, and adding the same id twice keeps one stored row.
 */
package com.elvera.wellspanmobileapp;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import com.elvera.wellspanmobileapp.Data.DBHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DBHandlerTest
{
    @Test
    public void recordsEachSeenMessageOnce()
    {
        DBHandler db = new DBHandler(RuntimeEnvironment.getApplication());
        assertEquals("", db.getMessage("A-1"));
        db.addMessage("A-1");
        db.addMessage("A-1");
        assertEquals("A-1", db.getMessage("A-1"));
        assertEquals(1, db.getAllMessages().size());
    }
}
