/*
 * Exercises the app's storage content provider through the application's ContentResolver under
 * Robolectric. One test walks an empty table through insert, bulk insert, update, query, type
 * lookup and delete, checking the ids and counts each call returns. The other checks that every
 * operation on a URI the provider does not match throws UnsupportedOperationException.
 */
package com.norbelix.emulator.data.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.norbelix.emulator.util.MemoryLayout;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MemoryProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private final Uri storage = StorageContract.Storage.CONTENT_URI;

    /**
     * Sets only the data column; the provider assigns the _id.
     */
    private static ContentValues data(String data) {
        ContentValues values = new ContentValues();
        values.put(MemoryDatabaseHelper.COLUMN_NAME_DATA, data);
        return values;
    }

    @Test
    public void storageRowsAreInsertedQueriedUpdatedAndDeleted() {
        // The first row into the empty table gets id 1, and insert returns that row's item URI.
        // Values with no data column make insert throw SQLException.
        assertEquals(StorageContract.Storage.buildUri(1), resolver.insert(storage, data("3E")));
        assertThrows(SQLException.class, () -> resolver.insert(storage, new ContentValues()));
        // The row without data fails and is not counted; the rest of the batch goes in.
        assertEquals(2, resolver.bulkInsert(storage,
                new ContentValues[]{data("00"), new ContentValues(), data("01")}));
        // Row 2 is the "00" from the batch, so updating it by id changes exactly one row.
        assertEquals(1, resolver.update(storage, data("FF"), "_id = ?", new String[]{"2"}));

        // Sorting by _id fixes the order: 3E from the single insert, FF from the update, then 01
        // from the batch.
        Cursor cursor = resolver.query(storage, MemoryLayout.STORAGE_COLUMNS, null, null, "_id");
        StringBuilder rows = new StringBuilder();
        while (cursor.moveToNext()) {
            rows.append(cursor.getInt(0)).append('=').append(cursor.getString(1)).append(' ');
        }
        cursor.close();
        assertEquals("1=3E 2=FF 3=01 ", rows.toString());
        assertEquals(StorageContract.Storage.CONTENT_TYPE, resolver.getType(storage));

        // Deleting row 1 by id leaves two rows, which the unconditional delete then removes, so it
        // returns 2.
        assertEquals(1, resolver.delete(storage, "_id = ?", new String[]{"1"}));
        assertEquals(2, resolver.delete(storage, null, null));
    }

    @Test
    public void unknownUriIsRejected() {
        // The path "other" under the contract's base URI is not matched by the provider, so each
        // of the five calls must throw.
        Uri other = StorageContract.CONTENT_URI.buildUpon().appendPath("other").build();
        ThrowingRunnable[] calls = {
                () -> resolver.insert(other, data("00")),
                () -> resolver.bulkInsert(other, new ContentValues[]{data("00")}),
                () -> resolver.query(other, null, null, null, null),
                () -> resolver.update(other, data("00"), null, null),
                () -> resolver.delete(other, null, null),
        };
        for (ThrowingRunnable call : calls) {
            assertThrows(UnsupportedOperationException.class, call);
        }
    }
}
