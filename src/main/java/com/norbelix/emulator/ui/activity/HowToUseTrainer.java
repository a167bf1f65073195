/*
 * Shows step-by-step help for entering and running hex code on the trainer keypad, full screen and
 * without a title bar, reusing the disclaimer layout and its tLong text view.
 */
package com.norbelix.emulator.ui.activity;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.norbelix.emulator.R;

public class HowToUseTrainer extends BaseActivity {

    /**
     * Closes with the same fast zoom-out as the assembler help screen, with no enter animation for
     * the screen beneath.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.zoom_out_fast);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both window requests come before setContentView; the no-title feature in particular must
        // be requested before any content is added, or the call throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.disclaimer);

        // Built after setContentView, so tLong already exists when it is looked up below; the
        // heading takes the app name from resources.
        String helpText = "To Enter the Hex code onto the " + getString(R.string.app_name) + " -\n\n";
        helpText += "1] - Press EXAM MEM.\n";
        helpText += "2] - Enter starting address (for eg. 8000).\n";
        helpText += "3] - then press NEXT.\n";
        helpText += "4] - now start entering your HEX code onto the Emulator and press NEXT for the next address.\n";
        helpText += "5] - At any point you can press PREV to check the previous entered OPCODES.\n";
        // These opcodes match the dispatcher in Executing: 0xEF goes to restart(5) and 0x76 to
        // halt. Keep the text in step with it if either changes.
        helpText += "6] - Put RST 5 (OPCODE - EF) or HLT (OPCODE - 76) at the end of the program.\n";
        helpText += "7] - press NEXT one last time to save all the entries.\n";
        helpText += "8] - press RESET -> GO -> Enter Starting address(for eg. 8000) -> then hit EXEC\n";
        helpText += "9] - Please wait while the program is Executing...\n\n";
        helpText += "        After the program has executed, check the SPKeys values by pressing EXAM REG.\n";
        helpText += " Also you can get additional info about the instruction and the step by step execution. For this slide from the right screen, it gets updated after each Execution.\n";

        TextView helpView = findViewById(R.id.tLong);
        helpView.setText(helpText);

    }
}
