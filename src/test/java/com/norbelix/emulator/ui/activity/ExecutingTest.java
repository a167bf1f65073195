/*
 * Runs programs on the Executing screen the way the kit launches it, then checks what it saves and
 * shows. run writes all 8192 memory rows in one bulkInsert, keys GO 8000 EXEC on a kit activity,
 * pauses the kit and builds Executing from the intent the kit started. After a run, the kit is
 * resumed before its trace panel is read. The tests cover a program that stops at HLT, a store
 * below 8000 that raises an error dialog, and the Stop button ending an endless loop.
 */
package com.norbelix.emulator.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import com.norbelix.emulator.Looping;
import com.norbelix.emulator.R;
import com.norbelix.emulator.data.database.StorageContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ExecutingTest {

    private final ActivityController<ActivityTrainerKit> kit =
            Robolectric.buildActivity(ActivityTrainerKit.class).setup();

    /**
     * Fills the 8192 memory rows in one call (the program from 8000, the data from 9000, 00
     * elsewhere), then presses GO 8000 EXEC on the kit and starts the screen it asks for.
     */
    private Executing run(String program, String data) {
        // An index below 1000 hex is an address from 8000 up and takes the program's hex pairs;
        // the rest, 9000 up, take the data's. at is the pair's offset within its text, so index
        // 1001 hex (9001) reads data characters 2 and 3, and any row past the text gets 00.
        ContentValues[] rows = new ContentValues[8192];
        for (int i = 0; i < rows.length; i++) {
            String bytes = i < 0x1000 ? program : data;
            int at = 2 * (i % 0x1000);
            rows[i] = new ContentValues();
            rows[i].put("data", at < bytes.length() ? bytes.substring(at, at + 2) : "00");
        }
        kit.get().getContentResolver().bulkInsert(StorageContract.Storage.CONTENT_URI, rows);
        // The keys are GO, 8, 0, 0, 0 and EXEC, which store PC 8000 and ask for Executing.
        for (int key : new int[]{R.id.button38, R.id.button23, R.id.button43, R.id.button43,
                R.id.button43, R.id.button48}) {
            kit.get().findViewById(key).performClick();
        }
        // The kit is paused while Executing is in front and resumed by the tests once the run has
        // finished.
        kit.pause();
        return Robolectric.buildActivity(Executing.class,
                shadowOf(kit.get()).getNextStartedActivity()).setup().get();
    }

    private String text(int id) {
        return ((TextView) kit.get().findViewById(id)).getText().toString();
    }

    @Test
    public void additionStopsAtHltAndTheKitShowsItsTrace() throws Exception {
        // Adds 05 and 03 from 9000 and 9001, with C counting the carry: the sum 08 goes to 9002
        // and the carry 00 to 9003.
        Executing executing = run("0E003A0090473A019080D20E800C3202907932039076", "0503");
        Looping.until(executing::isFinishing);
        // Row 4097 is 9000, so rows 4099 and 4100 are 9002 and 9003.
        Cursor cursor = executing.getContentResolver().query(StorageContract.Storage.CONTENT_URI,
                new String[]{"group_concat(data, '')"}, "_id in (4099, 4100)", null, null);
        cursor.moveToFirst();
        assertEquals("0800", cursor.getString(0));
        cursor.close();

        kit.resume();
        // 05 + 03 gives no carry, so JNC jumps over INR C; the ten T-state figures
        // 7+13+4+13+4+10+13+4+13+7 add up to 88.
        assertEquals("MVI C,00\nLDA 9000\nMOV B,A\nLDA 9001\nADD B\nJNC\nSTA 9002\nMOV A,C\n"
                + "STA 9003\nHLT", text(R.id.textView9));
        assertEquals("2\n4\n1\n4\n1\n3\n4\n1\n4\n2", text(R.id.textView10));
        assertEquals("7\n13\n4\n13\n4\n10\n13\n4\n13\n7", text(R.id.textView11));
        assertEquals("Total T-states: 88", text(R.id.textView8));
        assertEquals("PC: 8015", text(R.id.tPC));
        assertEquals("SP: 9FFF", text(R.id.tSP));
    }

    @Test
    public void storeOutsideMemoryShowsTheErrorAndOkCloses() throws Exception {
        // Bytes 32 00 70 are STA 7000, a store below 8000, so the run stops with the out-of-memory
        // message for 7000, and OK closes the screen.
        Executing executing = run("320070", "");
        Looping.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(executing.getString(R.string.error_out_of_memory, "The given address", "7000",
                "8000", "9FFF"), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(executing.isFinishing());
    }

    @Test
    public void stopEndsAnEndlessLoopAndTheStateIsSaved() throws Exception {
        // Waiting for the clock-cycle text ensures the loop is running before Stop is pressed; the
        // trace the kit then shows starts with the NOP and a JMP.
        Executing executing = run("00C30180", ""); // 8000 NOP, 8001 JMP 8001
        TextView cycles = executing.findViewById(R.id.tClockCycle);
        Looping.until(() -> cycles.getText().toString().startsWith("Clock cycles"));
        executing.findViewById(R.id.bStopExecution).performClick();
        Looping.until(executing::isFinishing);

        kit.resume();
        assertTrue(text(R.id.textView9).startsWith("NOP\nJMP"));
    }
}
