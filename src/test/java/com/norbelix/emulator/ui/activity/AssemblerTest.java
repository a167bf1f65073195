/*
 * Feeds assembly text into the Assembler screen and checks what it produces. assemble types the
 * code, presses Assemble and waits until the latest dialog is no longer the progress dialog; rows
 * then reads the OPCODE list back as text. Tests cover one row per byte and loading into memory,
 * ORG and labels, the message for each kind of bad input, the line-number gutter and the help
 * screen.
 */
package com.norbelix.emulator.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norbelix.emulator.Looping;
import com.norbelix.emulator.R;
import com.norbelix.emulator.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AssemblerTest {

    private final Assembler activity = Robolectric.buildActivity(Assembler.class).setup().get();

    /** Types the code, presses Assemble and waits for the dialog that follows the progress one. */
    private AlertDialog assemble(String code) throws Exception {
        ((EditText) activity.findViewById(R.id.etCode)).setText(code);
        activity.findViewById(R.id.bAssemble).performClick();
        // A progress dialog shows while assembly runs; the dialog that replaces it is either the
        // OPCODE list or an error message.
        Looping.until(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The OPCODE dialog's rows as "address instruction opcode|". */
    private static String rows(AlertDialog dialog) {
        // Fails at once if the dialog is an error rather than the list.
        assertEquals("OPCODE:", shadowOf(dialog).getTitle());
        ListAdapter adapter = ((ListView) shadowOf(dialog).getView()).getAdapter();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, null);
            for (int id : new int[]{R.id.tAddress, R.id.tInstruction, R.id.tOPCODE}) {
                // Cells are trimmed, so a data-byte row with an empty instruction cell reads as
                // "8001  05", with two spaces.
                rows.append(((TextView) row.findViewById(id)).getText().toString().trim()).append(' ');
            }
            // Turns each row's trailing space into the bar separator.
            rows.setCharAt(rows.length() - 1, '|');
        }
        return rows.toString();
    }

    @Test
    public void assemblesOneRowPerByteAndLoadsThemFrom8000() throws Exception {
        // The fill puts 00 past the program, which the byte read at 8009 shows.
        Looping.fillMemory(activity);

        // The text after // is dropped, and STA 9000 stores its address low byte first: 32 00 90.
        AlertDialog dialog = assemble("MVI A,05\nMVI B,03 // comment\nADD B\nSTA 9000\nHLT");
        assertEquals("8000 MVI A,05 3E|8001  05|8002 MVI B,03 06|8003  03|8004 ADD B 80|"
                + "8005 STA 9000 32|8006  00|8007  90|8008 HLT 76|", rows(dialog));

        // The positive button writes the listed bytes from 8000, and a toast reports when it is
        // done; 8009 keeps the 00 from the fill, just past the HLT at 8008.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Looping.until(() -> "Done loading OPCODES at 8000".equals(ShadowToast.getTextOfLatestToast()));
        StringBuilder memory = new StringBuilder();
        for (int address = 0x8000; address <= 0x8009; address++) {
            memory.append(AppUtils.readData(activity, Integer.toHexString(address).toUpperCase()));
        }
        assertEquals("3E050603803200907600", memory.toString());
    }

    @Test
    public void orgMovesTheOriginAndLabelsResolveBackwardAndForward() throws Exception {
        // The two comments hold colons: they are skipped, not taken as one label defined twice.
        AlertDialog dialog = assemble("ORG 9100H\n// step: loop\nLOOP: DCR B\nJNZ LOOP\n"
                + "// step: end\nJMP END\nEND: HLT");
        // LOOP resolves backward to 9100, stored as 00 91; END resolves forward to 9107, stored as
        // 07 91.
        assertEquals("9100 LOOP: DCR B 05|9101 JNZ LOOP C2|9102  00|9103  91|"
                + "9104 JMP END C3|9105  07|9106  91|9107 END: HLT 76|", rows(dialog));
        dialog.dismiss();

        // Below 1000 addresses keep four digits, and JP END is not read as JPE ND.
        dialog = assemble("ORG 0800\nJP END\nEND: HLT");
        // ORG 0800 starts the addresses at 0800, so END lands at 0803, stored as 03 08.
        assertEquals("0800 JP END F2|0801  03|0802  08|0803 END: HLT 76|", rows(dialog));
    }

    @Test
    public void errorsNameTheLine() throws Exception {
        // Each pair is an input and its exact message: the line number points at the faulty line,
        // and a duplicate label names both lines.
        String[][] cases = {
                {"", "Type instruction before pressing this button"},
                {"NOP\nFOO", "line 2: check the instruction"},
                {"MVI A,5", "line 1: check the data"},
                {"MVI A,GG", "line 1: check the HEX data"},
                {"NOP\nJMP X", "line 2: label is not defined"},
                {"NOP\nL: NOP\nL: HLT", "line 2 and 3: same labels has been defined twice"},
                {"NOP\nORG 9000", "line 2: ORG instruction should be placed before the start of the program"},
                {"ORG 9000", "line 1: write some instructions after ORG before assembling"},
                {"// only a comment", "line main: Nothing to Assemble"},
        };
        for (String[] c : cases) {
            AlertDialog dialog = assemble(c[0]);
            // The input is passed as the assertion message, so a failure shows which case broke.
            assertEquals(c[0], c[1], shadowOf(dialog).getMessage());
            dialog.dismiss();
        }
    }

    @Test
    public void typingUpdatesTheLineNumbers() {
        // The gutter shows "1" for the empty editor and then one number per line, blank lines
        // included.
        TextView numbers = activity.findViewById(R.id.act_ass_tv_line_number);
        assertEquals("1", numbers.getText().toString());
        ((EditText) activity.findViewById(R.id.etCode)).setText("NOP\nHLT\n\nRET");
        assertEquals("1\n2\n3\n4", numbers.getText().toString());
    }

    @Test
    public void howToUseOpensItsHelp() {
        // The help button starts the assembler guide, which is built from the started intent so
        // its text can be checked.
        activity.findViewById(R.id.bHOwINassem).performClick();
        HowToUseAssembler help = Robolectric.buildActivity(HowToUseAssembler.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        String text = ((TextView) help.findViewById(R.id.tLong)).getText().toString();
        assertTrue(text, text.startsWith("To Enter the Instruction on 8085 Emulator -"));
    }
}
