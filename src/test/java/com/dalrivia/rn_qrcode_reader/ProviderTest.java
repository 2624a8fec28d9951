/*
 * Tests the history content provider and MainDatabaseHelper's move from schema version 6 to 7,
 * through the ContentResolver and plain SQLite. The first test covers insert, lookup by an item
 * URI, filtering by a query parameter named after a column, and delete by item URI. The other two
 * write a version-6 database file at the helper's own path before anything opens it; one checks
 * that the move keeps the rows, reaches version 7 and leaves no history_items_backup table, the
 * other that a failing move keeps the old table and version 6.
 */
package com.dalrivia.rn_qrcode_reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dalrivia.rn_qrcode_reader.contentprovider.MainContentProvider;
import com.dalrivia.rn_qrcode_reader.data.HistoryItemsTable;
import com.dalrivia.rn_qrcode_reader.data.MainDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The history storage behind MainContentProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    /**
     * Fills only the type (TIPO) and URL columns; a null url is stored as an SQL NULL.
     */
    static ContentValues row(String type, String url) {
        ContentValues values = new ContentValues();
        values.put(HistoryItemsTable.COLUMN_TIPO, type);
        values.put(HistoryItemsTable.COLUMN_INDIRIZZO_URL, url);
        return values;
    }

    @Test
    public void freshInstallStoresAndFiltersByUriParameter() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Only the URI of the first insert is kept; it addresses that single row by id for the
        // query and delete below.
        Uri first = resolver.insert(MainContentProvider.HISTORY_ITEMS_URI, row("URL", "http://a.example"));
        resolver.insert(MainContentProvider.HISTORY_ITEMS_URI, row("TEXT", null));
        resolver.insert(MainContentProvider.HISTORY_ITEMS_URI, row("URL", "http://b.example"));

        Cursor one = resolver.query(first, HistoryItemsTable.COLUMNS, null, null, null);
        assertEquals(1, one.getCount());
        one.moveToFirst();
        assertEquals("http://a.example", one.getString(one.getColumnIndex(HistoryItemsTable.COLUMN_INDIRIZZO_URL)));
        one.close();

        // The TIPO=URL query parameter filters on the TIPO column, so the TEXT row drops out and 2
        // rows remain; the "_id desc" order puts the later b.example row first.
        Cursor urls = resolver.query(Uri.parse(MainContentProvider.HISTORY_ITEMS_URI + "?TIPO=URL"),
                null, null, null, "_id desc");
        assertEquals(2, urls.getCount());
        urls.moveToFirst();
        assertEquals("http://b.example", urls.getString(urls.getColumnIndex(HistoryItemsTable.COLUMN_INDIRIZZO_URL)));
        urls.close();

        // Deleting by the item URI removes exactly that row and returns 1, leaving the other 2.
        assertEquals(1, resolver.delete(first, null, null));
        Cursor rest = resolver.query(MainContentProvider.HISTORY_ITEMS_URI, null, null, null, null);
        assertEquals(2, rest.getCount());
        rest.close();
    }

    @Test
    public void updateFromVersion6KeepsTheRows() {
        Context context = RuntimeEnvironment.getApplication();
        // The file is made at the helper's own database path and marked version 6 before the
        // provider or helper opens it, so the first open below must run the move to version 7.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
                context.getDatabasePath(MainDatabaseHelper.DATABASE_NAME), null);
        // The version-6 table is created from the create_db.sql asset, then given one row to be
        // carried over.
        old.execSQL(new String(Utils.readAssetAsByteArray(context, "create_db.sql")));
        old.insert(HistoryItemsTable.TABLE_NAME, null, row("URL", "http://kept.example"));
        old.setVersion(6);
        old.close();

        // This query is the first open through the provider, so it runs the move; the single row
        // must come back with its URL.
        Cursor rows = context.getContentResolver().query(MainContentProvider.HISTORY_ITEMS_URI, null, null, null, null);
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals("http://kept.example", rows.getString(rows.getColumnIndex(HistoryItemsTable.COLUMN_INDIRIZZO_URL)));
        rows.close();

        SQLiteDatabase updated = new MainDatabaseHelper(context).getReadableDatabase();
        assertEquals(7, updated.getVersion());
        // The backup table is looked up by name in sqlite_master; no result means the move removed
        // it.
        Cursor backup = updated.rawQuery("SELECT name FROM sqlite_master WHERE name = ?",
                new String[] {"history_items_backup"});
        assertFalse(backup.moveToFirst());
        backup.close();
        updated.close();
    }

    @Test
    public void failedUpdateKeepsTheOldTableAndVersion() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
                context.getDatabasePath(MainDatabaseHelper.DATABASE_NAME), null);
        // The table holds only _id and TIPO; with it the asserts below expect the move to fail and
        // leave the table and its row as they were.
        old.execSQL("CREATE TABLE history_items (_id INTEGER PRIMARY KEY AUTOINCREMENT, TIPO TEXT)");
        old.execSQL("INSERT INTO history_items (TIPO) VALUES ('URL')");
        old.setVersion(6);
        old.close();

        // Opening still returns a database, at version 6 and with the one row in history_items.
        SQLiteDatabase kept = new MainDatabaseHelper(context).getWritableDatabase();
        assertEquals(6, kept.getVersion());
        Cursor rows = kept.rawQuery("SELECT TIPO FROM history_items", null);
        assertEquals(1, rows.getCount());
        rows.close();
        kept.close();
    }
}
