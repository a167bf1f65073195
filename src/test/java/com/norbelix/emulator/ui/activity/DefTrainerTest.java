/*
 * Tests the screen that lists ready-made trainer programs. choose clicks a list item and waits
 * past any progress dialog, checking that a loader's dialog closed at full progress. memory reads
 * the first n bytes back from the provider in one group_concat query, and clickOk presses the
 * positive button and returns the activity that was started. Items 0 and 1 load programs from
 * 8000, items 2 to 10 only offer the full version, and the direct button and home button are
 * checked last.
 */
package com.norbelix.emulator.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;
import android.widget.ListView;

import com.norbelix.emulator.Looping;
import com.norbelix.emulator.R;
import com.norbelix.emulator.data.database.StorageContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DefTrainerTest {

    private DefTrainer activity = Robolectric.buildActivity(DefTrainer.class).setup().get();

    /** Clicks the list item and returns the dialog it leaves showing once its loader is done. */
    private AlertDialog choose(int index) throws Exception {
        shadowOf((ListView) activity.findViewById(R.id.listView1)).performItemClick(index);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        Looping.until(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // Only a loader shows a progress dialog, and it must have closed with its progress equal
        // to its max.
        if (first instanceof ProgressDialog) {
            assertFalse(first.isShowing());
            assertEquals(((ProgressDialog) first).getMax(), ((ProgressDialog) first).getProgress());
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The first n bytes from 8000 on, as one string (one provider call). */
    private String memory(int n) {
        // Row 1 holds address 8000, so rows 1 to n cover 8000 to 8000+n-1; group_concat joins
        // their data with no separator.
        Cursor cursor = activity.getContentResolver().query(StorageContract.Storage.CONTENT_URI,
                new String[]{"group_concat(data, '')"}, "_id <= ?", new String[]{"" + n}, null);
        cursor.moveToFirst();
        String bytes = cursor.getString(0);
        cursor.close();
        return bytes;
    }

    private Intent clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the looper so the click's work runs before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void additionAndSubtractionLoadFrom8000AndOkOpensTheKit() throws Exception {
        Looping.fillMemory(activity);

        // The addition program is 22 bytes long; a 23rd row is read to show that a 00 follows it.
        AlertDialog loaded = choose(0);
        assertEquals("OPCODES are Loaded", shadowOf(loaded).getTitle().toString());
        assertEquals("0E003A0090473A019080D20E800C3202907932039076" + "00", memory(23));
        assertEquals(ActivityTrainerKit.class.getName(), clickOk(loaded).getComponent().getClassName());

        // The subtraction program is 24 bytes long, again followed by the 00 from the fill.
        choose(1);
        assertEquals("0E003A0090473A019090D210802F3C0C320290793203907600", memory(25));
    }

    @Test
    public void proItemsOfferTheFullVersionAndLoadNothing() throws Exception {
        // Items 2 through 10 each show the offer dialog at once, with no progress dialog before
        // it.
        for (int index = 2; index <= 10; index++) {
            // A loader would show its progress dialog first.
            assertEquals("Download Full Version", shadowOf(choose(index)).getTitle().toString());
        }
        // OK on the last offer opens the full version's store page with an ACTION_VIEW intent.
        Intent market = clickOk(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.example.emulatorpro", market.getDataString());
    }

    @Test
    public void directButtonOpensTheKitAndHomeClosesTheChooser() {
        // The direct button starts the kit.
        activity.findViewById(R.id.bTrainerDirect).performClick();
        assertEquals(ActivityTrainerKit.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick(); // the navigation (home) button
            }
        }
        assertTrue(activity.isFinishing());
    }
}
