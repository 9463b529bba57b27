/*
 * Copies the bundled database into place before each test. It then checks searchBible's book
 * ranges, text match and 200-row cap, and that setDone and setColor marks survive a second
 * initialize.
 */
package com.BelriTro.AudioBibleV2;

import static org.junit.Assert.*;

import android.database.Cursor;

import com.BelriTro.AudioBibleV2.data.BibleDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 16: BibleDatabase calls on the bundled database. */
@RunWith(RobolectricTestRunner.class)
public class BibleDatabaseTest {
    private BibleDatabase db;

    @Before
    public void open() throws Exception {
        Installed.database();
        db = new BibleDatabase(App.getAppContext());
        db.openDatabase();
    }

    /**
     * Reads a row before each move, so the cursor must already stand on its first row. Every row's
     * book must lie within minBook and maxBook, and its Scripture must contain text once
     * lower-cased.
     */
    private static int rows(Cursor c, int minBook, int maxBook, String text) {
        int n = c.getCount();
        for (int i = 0; i < n; i++, c.moveToNext()) {
            int book = c.getInt(c.getColumnIndexOrThrow("Book"));
            assertTrue("book " + book, book >= minBook && book <= maxBook);
            assertTrue(c.getString(c.getColumnIndexOrThrow("Scripture")).toLowerCase().contains(text));
        }
        c.close();
        return n;
    }

    @Test
    public void searchBibleMatchesTextWithinTheBookRangeAndStopsAt200() {
        // The ranges asserted per second argument: 3 keeps books 40 to 66, 143 keeps book 43, 99
        // keeps book 1, and 1 keeps all 66 books.
        int nt = rows(db.searchBible("1:1", 3), 40, 66, "1:1");
        assertTrue(nt > 0 && nt <= 200);
        assertEquals(21, rows(db.searchBible("1", 143), 43, 43, "1")); // John's 21 chapters
        // Upper-case GENESIS still finds rows that are checked in lower case.
        assertEquals(50, rows(db.searchBible("GENESIS", 99), 1, 1, "genesis"));
        // A term as common as "1" reaches the 200-row cap.
        assertEquals(200, rows(db.searchBible("1", 1), 1, 66, "1"));
        assertEquals(0, rows(db.searchBible("Genesis", 3), 40, 66, "genesis"));
    }

    @Test
    public void setDoneSetColorAndRunQueryWriteMarksThatSurviveInitialize() throws Exception {
        db.setDone("43", "3", "2024-01-01", "1");
        db.setColor("1", "1", "1", "#ff0000");
        db.close();

        new BibleDatabase(App.getAppContext()).initialize(); // must not copy the asset again
        assertTrue(db.databaseExists());
        db = new BibleDatabase(App.getAppContext());
        db.openDatabase();
        Cursor c = db.runQuery("SELECT * FROM Bible WHERE Book = 43 AND Chapter = 3");
        // Column 5 of SELECT * is read as the done flag, so this depends on the table's column
        // order.
        assertEquals(1, c.getInt(5));
        c.close();
        c = db.runQuery("SELECT color, done FROM Bible WHERE Book = 1 AND Chapter = 1 AND Verse = 1");
        assertEquals("#ff0000", c.getString(0));
        // setColor leaves done untouched on the verse it colours.
        assertEquals(0, c.getInt(1));
        c.close();
        // Exactly two marked rows, one from setDone and one from setColor, on top of an unmarked
        // installed copy.
        c = db.runQuery("SELECT count(*) FROM Bible WHERE done = 1 OR color <> ''");
        assertEquals(2, c.getInt(0));
        c.close();
        db.close();
    }
}
