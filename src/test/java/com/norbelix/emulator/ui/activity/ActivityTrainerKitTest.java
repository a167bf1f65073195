/*
 * Drives the trainer kit screen by clicking its keypad buttons under Robolectric and reading back
 * the address and data cells it draws. press turns hex text into key clicks through HEX_KEYS,
 * display joins the cells into one string to compare, and slide advances the main looper's clock
 * while drawing frames so the drawer animation runs. Tests cover memory and register examination,
 * GO/EXEC with valid and out-of-range addresses, the help screen, the drawer and back handling.
 */
package com.norbelix.emulator.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norbelix.emulator.Looping;
import com.norbelix.emulator.R;
import com.norbelix.emulator.data.Preferences;
import com.norbelix.emulator.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActivityTrainerKitTest {

    /**
     * Indexed by digit value: HEX_KEYS[0] is the 0 key and HEX_KEYS[15] the F key, so
     * Character.digit maps a character straight to its button.
     */
    private static final int[] HEX_KEYS = {R.id.button43, R.id.button44, R.id.button45,
            R.id.button46, R.id.button33, R.id.button34, R.id.button35, R.id.button36,
            R.id.button23, R.id.button24, R.id.button25, R.id.button26, R.id.button13,
            R.id.button14, R.id.button15, R.id.button16};
    private static final int EXAM_MEM = R.id.button28, EXAM_REG = R.id.button18,
            NEXT = R.id.button31, PREV = R.id.button41, GO = R.id.button38, EXEC = R.id.button48;
    /**
     * The message the kit shows for an address under 8000; 7000 is the address the tests type.
     */
    private static final String ADDRESS_ERROR = "Unknown address 7000. Range is 8000 - 9FFF";

    /**
     * JUnit creates a new instance for each test method, so each test gets its own kit activity.
     */
    private ActivityTrainerKit kit = Robolectric.buildActivity(ActivityTrainerKit.class).setup().get();

    /** Clicks each key given by id, and the hex key of each character of a text. */
    private void press(Object... keys) {
        for (Object key : keys) {
            if (key instanceof Integer) {
                kit.findViewById((Integer) key).performClick();
            } else {
                for (char c : ((String) key).toCharArray()) {
                    // Character.digit returns -1 for a non-hex character, which would throw
                    // ArrayIndexOutOfBoundsException here, so texts may hold only 0-9 and A-F or
                    // a-f.
                    kit.findViewById(HEX_KEYS[Character.digit(c, 16)]).performClick();
                }
            }
        }
    }

    private String text(int id) {
        return ((TextView) kit.findViewById(id)).getText().toString();
    }

    /** The four address cells, a bar, the two data cells. */
    private String display() {
        return text(R.id.textView1) + text(R.id.textView2) + text(R.id.textView3)
                + text(R.id.textView4) + "|" + text(R.id.textView6) + text(R.id.textView7);
    }

    /** Lets the drawer slide: the clock moves on and each drawn frame moves the drawer. */
    private void slide() {
        View window = kit.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888));
        // Thirty frames of 50 ms move the clock 1.5 s, each frame drawn onto an offscreen canvas
        // the size of the window.
        for (int frame = 0; frame < 30; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            window.draw(canvas);
        }
    }

    /**
     * The kit clears the error text by itself and returns to its reset display " UAP|85"; the wait
     * polls until the error cell is empty.
     */
    private void assertAddressErrorThenReset() throws Exception {
        assertEquals(ADDRESS_ERROR, text(R.id.act_trainer_tv_error));
        Looping.until(() -> text(R.id.act_trainer_tv_error).isEmpty());
        assertEquals(" UAP|85", display());
    }

    @Test
    public void examMemShowsStoresAndStepsBackThroughMemory() throws Exception {
        // Fills the 8192 memory rows with 00, which is why 9001 reads 00 below.
        Looping.fillMemory(kit);
        AppUtils.writeData(kit, "9000", "5A");

        // NEXT after an address shows its byte. Typing 3C then NEXT stores it and moves to 9001,
        // but 77 followed by PREV is not stored: 9001 keeps 00 and the display steps back to 9000
        // showing 3C.
        press(EXAM_MEM, "9000", NEXT);
        assertEquals("9000|5A", display());
        press("3C", NEXT);
        assertEquals("9001|00", display());
        press("77", PREV);
        assertEquals("9000|3C", display());
        assertEquals("00", AppUtils.readData(kit, "9001"));

        // A three-digit address gives ERR, and 7000 is below the 8000-9FFF range, so it gets the
        // range message.
        press(EXAM_MEM, "900", NEXT);
        assertEquals(" ERR|  ", display());
        press(EXAM_MEM, "7000", NEXT);
        assertAddressErrorThenReset();
    }

    @Test
    public void examRegStepsThroughTheRegistersOfTheLastRun() {
        // As the last run's recordState leaves them.
        Preferences.open(kit).putString("A", "08").putString("B", "05").putString("H", "90")
                .putString("L", "02").commit();

        // EXAM REG starts at A, and button23 (the 8 key) is relabelled H while registers are
        // shown.
        press(EXAM_REG);
        assertEquals("   A|08", display());
        assertEquals("H", ((TextView) ((ViewGroup) kit.findViewById(R.id.button23)).getChildAt(0)).getText());
        StringBuilder names = new StringBuilder();
        // Seven NEXT presses step through B, C, D, E, F, H and L; the last address cell shows each
        // name.
        for (int i = 0; i < 7; i++) {
            press(NEXT);
            names.append(text(R.id.textView4));
        }
        assertEquals("BCDEFHL", names.toString());
        // PREV from L goes back to H, and the 9 key (button24) then moves on to L.
        press(PREV);
        assertEquals("   H|90", display());
        press(HEX_KEYS[9]);
        assertEquals("   L|02", display());

        // EXAM MEM with no address typed gives ERR.
        press(EXAM_MEM);
        assertEquals(" ERR|  ", display());
    }

    @Test
    public void goAndExecStorePcAndStartExecuting() throws Exception {
        // EXEC with no address typed gives ERR, and 7000 is rejected with the range message.
        press(EXEC);
        assertEquals(" ERR|  ", display());
        press(GO, "7000", EXEC);
        assertAddressErrorThenReset();

        // A valid address is saved as PC in the preferences, and the Executing screen is started.
        press(GO, "8000", EXEC);
        assertEquals("8000", Preferences.open(kit).getString("PC", ""));
        assertEquals(Executing.class.getName(),
                shadowOf(kit).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helpOpensTheGuideAndTheDrawerOpensClosesAndGoesBeforeTheScreen() {
        // button21 starts the trainer guide, which is built from the intent the kit started so its
        // text can be checked.
        press(R.id.button21);
        HowToUseTrainer help = Robolectric.buildActivity(HowToUseTrainer.class,
                shadowOf(kit).getNextStartedActivity()).setup().get();
        assertTrue(((TextView) help.findViewById(R.id.tLong)).getText().toString()
                .startsWith("To Enter the Hex code"));

        Toolbar toolbar = kit.findViewById(R.id.toolbar);
        // The drawer toggle is the toolbar's last child, and each click is followed by slide so
        // the animation ends before visibility is checked.
        View drawerButton = toolbar.getChildAt(toolbar.getChildCount() - 1);
        View drawer = kit.findViewById(R.id.tPC);
        drawerButton.performClick();
        slide();
        assertTrue(drawer.isShown());
        drawerButton.performClick();
        slide();
        assertFalse(drawer.isShown());
        drawerButton.performClick();
        slide();
        // With the drawer open, the first back press only closes it and the kit stays; the second
        // back press finishes the kit.
        kit.onBackPressed();
        slide();
        assertFalse(drawer.isShown());
        assertFalse(kit.isFinishing());
        kit.onBackPressed();
        assertTrue(kit.isFinishing());
    }
}
