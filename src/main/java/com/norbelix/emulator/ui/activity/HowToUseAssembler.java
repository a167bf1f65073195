/*
 * Shows fixed help text on writing and assembling programs, with the app name from resources in
 * its heading, inside the shared disclaimer layout.
 */
package com.norbelix.emulator.ui.activity;

import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.norbelix.emulator.R;

public class HowToUseAssembler extends BaseActivity {

    TextView helpView;

    /**
     * Must run after setContentView, because tLong is looked up in the inflated layout.
     */
    private void setupHelpText() {
        String helpText = "To Enter the Instruction on " + getString(R.string.app_name) + " -\n\n";
        helpText += "1] - Write new instruction on new line.\n";
        helpText += "2] - Use ORG then 4 byte hex address to tell assembler the starting address of the code (eg ORG 8000H).\n";
        helpText += "3] - You can also add comments in your program by adding two forward slashes '//'\n";
        helpText += "4] - then press Assemble.\n\n";
        helpText += " You can also save the current program\n\n";
        helpText += "        After writing the program, it will ask you if you want to load into the stack memory.\n Then you can go to Trainer Kit to execute the program you just loaded . For this slide from the right screen, it gets updated after each Execution.\n";

        helpView = findViewById(R.id.tLong);
        helpView.setText(helpText);
    }

    /**
     * Plays a fast zoom-out as this screen closes, with no enter animation for the screen beneath.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.zoom_out_fast);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView; calling it after content has been
        // added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.disclaimer);
        setupHelpText();
    }
}
