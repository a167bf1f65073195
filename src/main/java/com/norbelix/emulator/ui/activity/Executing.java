/*
 * Runs a loaded program on an emulated processor in a background task and shows its progress until
 * the run stops. onCreate sets up the window and views, then starts ProgramRunner. Its
 * doInBackground builds the emulator with a memory callback backed by AppUtils, then reads an
 * opcode, logs it and calls the matching emulator method, over and over. The running flag is
 * shared between that worker thread and the UI thread: a click on bStopExecution or a reported
 * emulator error clears it, the loop exits and state is recorded. onPostExecute then shows the
 * reported error or closes the screen, while cycle counts reach the UI through publishProgress
 * after each iteration.
 */
package com.norbelix.emulator.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.norbelix.emulator.R;
import com.norbelix.emulator.memory.Intel8080;
import com.norbelix.emulator.memory.MemoryHelper;
import com.norbelix.emulator.util.AnalyticsHelper;
import com.norbelix.emulator.util.AppUtils;

/**
 * Implements View.OnClickListener so that onClick below can clear running when the view with id
 * bStopExecution is clicked.
 */
public class Executing extends BaseActivity implements View.OnClickListener {

    /**
     * Loop condition for the worker thread. It is written from the UI thread in onClick and from
     * the worker in reportError, and read by the worker each iteration. Without volatile the
     * worker might never see the UI thread's write and keep looping. initViews sets it to true
     * before the task starts.
     */
    public volatile boolean running;
    public boolean finished;

    /**
     * Holds this activity so the inner and anonymous classes can pass it to the emulator,
     * AppUtils, analytics and the dialog builder; it is assigned in initViews, which has to run
     * before ProgramRunner starts.
     */
    Context context;

    /**
     * Message from the last reportError call, shown as the dialog body in onPostExecute; it stays
     * null unless an error is reported.
     */
    private String errorMessage = null;
    /**
     * Code from the last reportError call. 0, the default, means no error, and any other value
     * makes onPostExecute show a dialog instead of closing at once. A later report overwrites an
     * earlier one, so only the last error is shown.
     */
    int errorCode;

    /**
     * Displays the running clock-cycle count; it is only written from onProgressUpdate, on the UI
     * thread.
     */
    private TextView clockCycleView;

    /**
     * Must run after setContentView, because findViewById needs the inflated layout, and before
     * ProgramRunner.execute, because the loop tests running and the callbacks use context. If
     * running were still false when the loop began, the while test would fail at once and no
     * instruction would run.
     */
    private void initViews() {
        context = this;
        running = true;
        finished = false;
        clockCycleView = findViewById(R.id.tClockCycle);
    }

    /**
     * Adds an exit animation to every close of this screen, both after a clean stop and after the
     * error dialog is dismissed; 0 as the first argument gives the screen underneath no enter
     * animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, android.R.anim.slide_out_right);
    }

    /**
     * The body is empty and super is not called, so the back key does nothing here; the screen
     * closes only after running turns false and onPostExecute calls finish.
     */
    @Override
    public void onBackPressed() {

    }


    /**
     * Runs the fetch-and-dispatch loop off the UI thread. It takes no input, uses Integer progress
     * values to carry the cycle count, and returns no result; the outcome is handed back through
     * errorCode and errorMessage instead.
     */
    private class ProgramRunner extends AsyncTask<Void, Integer, Void> {


        /**
         * Runs on the UI thread after doInBackground returns, so the loop has already stopped and
         * recordState has run. With a non-zero errorCode it shows errorMessage in a dialog and
         * closes the screen only when that dialog is confirmed or cancelled; otherwise it closes
         * straight away.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (errorCode != 0) {
                // Built with the activity as context, since an AlertDialog needs a context that
                // owns a window to be shown.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(errorMessage)
                        .setTitle(context.getString(R.string.error))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            // Confirming the dialog closes the activity, which then plays the
                            // slide-out animation set in finish.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Covers dismissal without the button, for example the back key while the
                    // dialog is up, so the screen still closes instead of staying on a stopped
                    // run.
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // finish this activity
                        finish();
                    }
                });
                // Nothing follows show; the screen stays until one of the two listeners above
                // calls finish.
                builder.create().show();
            } else {
                // No error was reported, for example after bStopExecution cleared running, so the
                // screen closes without a dialog.
                finish();
            }
        }

        /**
         * Receives the values passed to publishProgress, on the UI thread; only the first is read,
         * and doInBackground passes exactly one, the result of emulator.getCycles().
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            // The count is the only format argument passed to the progress_update_clock_cycles
            // string resource.
            clockCycleView.setText(getString(R.string.progress_update_clock_cycles, values[0]));
        }

        /**
         * Creates the emulator, then runs one loop iteration per opcode until running is false.
         * Each iteration reads the next opcode, sends an analytics event for it, dispatches on its
         * value and publishes the cycle count. Because the count is read after the dispatch, it
         * reflects the instruction just run.
         */
        @Override
        protected Void doInBackground(Void... params) {

            // The Memory callbacks are how the emulator reaches the stored program and how it
            // stops this loop; the emulator invokes them, not this class.
            Intel8080 emulator = Intel8080.create(context, new Intel8080.Memory() {
                // Reads one location through AppUtils.readData. Example: if readData answers "ER"
                // for some address, reportError(5, message naming that address) sets running false
                // and errorCode to 5. "00" is returned so the instruction in progress still gets a
                // byte, and the loop ends after this iteration. onPostExecute then sees 5 != 0 and
                // shows the message.
                @Override
                public String read(String address) {
                    String data = AppUtils.readData(context, address);
                    if (data.equals("ER")) {
                        reportError(5, getString(R.string.invalid_address_provided, address));
                        data = "00";
                    }
                    return data;
                }

                // Passes writes straight to AppUtils.writeData; unlike read, this callback checks
                // no result and never calls reportError.
                @Override
                public void write(String address, String data) {
                    AppUtils.writeData(context, address, data);
                }

                // Stops the run and stores the error for onPostExecute. It only clears the flag,
                // so the instruction that caused the error runs to its end and its iteration still
                // publishes the cycle count before the while test sees false.
                @Override
                public void reportError(int code, String message) {
                    running = false;
                    errorCode = code;
                    errorMessage = message;
                }
            });


            // Ends only when running becomes false, which in this class happens in reportError or
            // in onClick; if neither is reached, the loop keeps executing.
            while (running) {
                // The opcode is a hex string: it is used as text in the analytics name below and
                // converted with MemoryHelper.hexToInt for the switch.
                String opcode = emulator.readNextByte();
                // Log the executed instruction as an analytics event
                Bundle eventParams = new Bundle();
                // For an opcode string "3E" the item name becomes "instruction_3E"; one event goes
                // out per iteration, so a long run sends many events.
                eventParams.putString("item_name", "instruction_" + opcode);
                eventParams.putString("content_type", "instruction");
                // Called synchronously on the worker thread inside the loop, so its cost is paid
                // once for every instruction.
                AnalyticsHelper.getInstance(context).logEvent("view_item", eventParams);

                // Decode the opcode and execute the matching instruction
                switch (MemoryHelper.hexToInt(opcode)) {
                    // 0x00–0x3F are laid out by low hex digit: 1 goes to lxi*, 3 and B to
                    // increment and decrement of a pair, 9 to add of a pair, 4/C and 5/D to
                    // single-register increment and decrement, 6/E to mvi*. The high digit picks
                    // the target in the order Bc, De, Hl, Sp for pairs and B, C, D, E, H, L, M, A
                    // for single registers. Example: 0x2E is row 2, second slot, so L and mviL.
                    case 0x0:
                        emulator.nop();
                        break;
                    case 0x1:
                        emulator.lxiB();
                        break;
                    case 0x2:
                        emulator.storeAtBc();
                        break;
                    case 0x3:
                        emulator.incrementBc();
                        break;
                    case 0x4:
                        emulator.incrementB();
                        break;
                    case 0x5:
                        emulator.decrementB();
                        break;
                    case 0x6:
                        emulator.mviB();
                        break;
                    case 0x7:
                        emulator.rotateLeft();
                        break;
                    case 0x9:
                        emulator.addBc();
                        break;
                    case 0xA:
                        emulator.loadAFromBc();
                        break;
                    case 0xB:
                        emulator.decrementBc();
                        break;
                    case 0xC:
                        emulator.incrementC();
                        break;
                    case 0xD:
                        emulator.decrementC();
                        break;
                    case 0xE:
                        emulator.mviC();
                        break;
                    case 0xF:
                        emulator.rotateRight();
                        break;
                    case 0x11:
                        emulator.lxiD();
                        break;
                    case 0x12:
                        emulator.storeAtDe();
                        break;
                    case 0x13:
                        emulator.incrementDe();
                        break;
                    case 0x14:
                        emulator.incrementD();
                        break;
                    case 0x15:
                        emulator.decrementD();
                        break;
                    case 0x16:
                        emulator.mviD();
                        break;
                    case 0x17:
                        emulator.rotateLeftThroughCarry();
                        break;
                    case 0x19:
                        emulator.addDe();
                        break;
                    case 0x1A:
                        emulator.loadAFromDe();
                        break;
                    case 0x1B:
                        emulator.decrementDe();
                        break;
                    case 0x1C:
                        emulator.incrementE();
                        break;
                    case 0x1D:
                        emulator.decrementE();
                        break;
                    case 0x1E:
                        emulator.mviE();
                        break;
                    case 0x1F:
                        emulator.rotateRightThroughCarry();
                        break;
                    case 0x20:
                        emulator.readInterruptMask();
                        break;
                    case 0x21:
                        emulator.lxiH();
                        break;
                    case 0x22:
                        emulator.storeHlDirect();
                        break;
                    case 0x23:
                        emulator.incrementHl();
                        break;
                    case 0x24:
                        emulator.incrementH();
                        break;
                    case 0x25:
                        emulator.decrementH();
                        break;
                    case 0x26:
                        emulator.mviH();
                        break;
                    case 0x27:
                        emulator.decimalAdjust();
                        break;
                    case 0x29:
                        emulator.addHlToHl();
                        break;
                    case 0x2A:
                        emulator.loadHlDirect();
                        break;
                    case 0x2B:
                        emulator.decrementHl();
                        break;
                    case 0x2C:
                        emulator.incrementL();
                        break;
                    case 0x2D:
                        emulator.decrementL();
                        break;
                    case 0x2E:
                        emulator.mviL();
                        break;
                    case 0x2F:
                        emulator.complementA();
                        break;
                    case 0x30:
                        emulator.setInterruptMask();
                        break;
                    case 0x31:
                        emulator.lxiSp();
                        break;
                    case 0x32:
                        emulator.storeADirect();
                        break;
                    case 0x33:
                        emulator.incrementSp();
                        break;
                    case 0x34:
                        emulator.incrementM();
                        break;
                    case 0x35:
                        emulator.decrementM();
                        break;
                    case 0x36:
                        emulator.mviM();
                        break;
                    case 0x37:
                        emulator.setCarry();
                        break;
                    case 0x39:
                        emulator.addSp();
                        break;
                    case 0x3A:
                        emulator.loadADirect();
                        break;
                    case 0x3B:
                        emulator.decrementSp();
                        break;
                    case 0x3C:
                        emulator.incrementA();
                        break;
                    case 0x3D:
                        emulator.decrementA();
                        break;
                    case 0x3E:
                        emulator.mviA();
                        break;
                    case 0x3F:
                        emulator.complementCarry();
                        break;
                    // 0x40–0x7F form a grid. The block of eight starting at 0x40, 0x48, … 0x78
                    // picks the letter right after mov: B, C, D, E, H, L, then store* at 0x70 and
                    // A at 0x78. The offset 0–7 picks the second letter in the order B, C, D, E,
                    // H, L, M, A. Example: 0x5A is 0x58 plus 2, so movED.
                    case 0x40:
                        emulator.movBB();
                        break;
                    case 0x41:
                        emulator.movBC();
                        break;
                    case 0x42:
                        emulator.movBD();
                        break;
                    case 0x43:
                        emulator.movBE();
                        break;
                    case 0x44:
                        emulator.movBH();
                        break;
                    case 0x45:
                        emulator.movBL();
                        break;
                    case 0x46:
                        emulator.movBM();
                        break;
                    case 0x47:
                        emulator.movBA();
                        break;
                    case 0x48:
                        emulator.movCB();
                        break;
                    case 0x49:
                        emulator.movCC();
                        break;
                    case 0x4A:
                        emulator.movCD();
                        break;
                    case 0x4B:
                        emulator.movCE();
                        break;
                    case 0x4C:
                        emulator.movCH();
                        break;
                    case 0x4D:
                        emulator.movCL();
                        break;
                    case 0x4E:
                        emulator.movCM();
                        break;
                    case 0x4F:
                        emulator.movCA();
                        break;
                    case 0x50:
                        emulator.movDB();
                        break;
                    case 0x51:
                        emulator.movDC();
                        break;
                    case 0x52:
                        emulator.movDD();
                        break;
                    case 0x53:
                        emulator.movDE();
                        break;
                    case 0x54:
                        emulator.movDH();
                        break;
                    case 0x55:
                        emulator.movDL();
                        break;
                    case 0x56:
                        emulator.movDM();
                        break;
                    case 0x57:
                        emulator.movDA();
                        break;
                    case 0x58:
                        emulator.movEB();
                        break;
                    case 0x59:
                        emulator.movEC();
                        break;
                    case 0x5A:
                        emulator.movED();
                        break;
                    case 0x5B:
                        emulator.movEE();
                        break;
                    case 0x5C:
                        emulator.movEH();
                        break;
                    case 0x5D:
                        emulator.movEL();
                        break;
                    case 0x5E:
                        emulator.movEM();
                        break;
                    case 0x5F:
                        emulator.movEA();
                        break;
                    case 0x60:
                        emulator.movHB();
                        break;
                    case 0x61:
                        emulator.movHC();
                        break;
                    case 0x62:
                        emulator.movHD();
                        break;
                    case 0x63:
                        emulator.movHE();
                        break;
                    case 0x64:
                        emulator.movHH();
                        break;
                    case 0x65:
                        emulator.movHL();
                        break;
                    case 0x66:
                        emulator.movHM();
                        break;
                    case 0x67:
                        emulator.movHA();
                        break;
                    case 0x68:
                        emulator.movLB();
                        break;
                    case 0x69:
                        emulator.movLC();
                        break;
                    case 0x6A:
                        emulator.movLD();
                        break;
                    case 0x6B:
                        emulator.movLE();
                        break;
                    case 0x6C:
                        emulator.movLH();
                        break;
                    case 0x6D:
                        emulator.movLL();
                        break;
                    case 0x6E:
                        emulator.movLM();
                        break;
                    case 0x6F:
                        emulator.movLA();
                        break;
                    case 0x70:
                        emulator.storeB();
                        break;
                    case 0x71:
                        emulator.storeC();
                        break;
                    case 0x72:
                        emulator.storeD();
                        break;
                    case 0x73:
                        emulator.storeE();
                        break;
                    case 0x74:
                        emulator.storeH();
                        break;
                    case 0x75:
                        emulator.storeL();
                        break;
                    // 0x76 is offset 6, the M slot of the 0x70 store block, and goes to halt
                    // instead of a store.
                    case 0x76:
                        emulator.halt();
                        break;
                    case 0x77:
                        emulator.storeA();
                        break;
                    case 0x78:
                        emulator.movAB();
                        break;
                    case 0x79:
                        emulator.movAC();
                        break;
                    case 0x7A:
                        emulator.movAD();
                        break;
                    case 0x7B:
                        emulator.movAE();
                        break;
                    case 0x7C:
                        emulator.movAH();
                        break;
                    case 0x7D:
                        emulator.movAL();
                        break;
                    case 0x7E:
                        emulator.movAM();
                        break;
                    case 0x7F:
                        emulator.movAA();
                        break;
                    // 0x80–0xBF are eight blocks of eight, one per operation in the order add,
                    // adc, sub, sbb, ana, xra, or, cmp, each taking its operand in the order B, C,
                    // D, E, H, L, M, A. Example: 0xA6 is 0xA0 plus 6, giving anaM.
                    case 0x80:
                        emulator.addB();
                        break;
                    case 0x81:
                        emulator.addC();
                        break;
                    case 0x82:
                        emulator.addD();
                        break;
                    case 0x83:
                        emulator.addE();
                        break;
                    case 0x84:
                        emulator.addH();
                        break;
                    case 0x85:
                        emulator.addL();
                        break;
                    case 0x86:
                        emulator.addM();
                        break;
                    case 0x87:
                        emulator.addA();
                        break;
                    case 0x88:
                        emulator.adcB();
                        break;
                    case 0x89:
                        emulator.adcC();
                        break;
                    case 0x8A:
                        emulator.adcD();
                        break;
                    case 0x8B:
                        emulator.adcE();
                        break;
                    case 0x8C:
                        emulator.adcH();
                        break;
                    case 0x8D:
                        emulator.adcL();
                        break;
                    case 0x8E:
                        emulator.adcM();
                        break;
                    case 0x8F:
                        emulator.adcA();
                        break;
                    case 0x90:
                        emulator.subB();
                        break;
                    case 0x91:
                        emulator.subC();
                        break;
                    case 0x92:
                        emulator.subD();
                        break;
                    case 0x93:
                        emulator.subE();
                        break;
                    case 0x94:
                        emulator.subH();
                        break;
                    case 0x95:
                        emulator.subL();
                        break;
                    case 0x96:
                        emulator.subM();
                        break;
                    case 0x97:
                        emulator.subA();
                        break;
                    case 0x98:
                        emulator.sbbB();
                        break;
                    case 0x99:
                        emulator.sbbC();
                        break;
                    case 0x9A:
                        emulator.sbbD();
                        break;
                    case 0x9B:
                        emulator.sbbE();
                        break;
                    case 0x9C:
                        emulator.sbbH();
                        break;
                    case 0x9D:
                        emulator.sbbL();
                        break;
                    case 0x9E:
                        emulator.sbbM();
                        break;
                    case 0x9F:
                        emulator.sbbA();
                        break;
                    case 0xA0:
                        emulator.anaB();
                        break;
                    case 0xA1:
                        emulator.anaC();
                        break;
                    case 0xA2:
                        emulator.anaD();
                        break;
                    case 0xA3:
                        emulator.anaE();
                        break;
                    case 0xA4:
                        emulator.anaH();
                        break;
                    case 0xA5:
                        emulator.anaL();
                        break;
                    case 0xA6:
                        emulator.anaM();
                        break;
                    case 0xA7:
                        emulator.anaA();
                        break;
                    case 0xA8:
                        emulator.xraB();
                        break;
                    case 0xA9:
                        emulator.xraC();
                        break;
                    case 0xAA:
                        emulator.xraD();
                        break;
                    case 0xAB:
                        emulator.xraE();
                        break;
                    case 0xAC:
                        emulator.xraH();
                        break;
                    case 0xAD:
                        emulator.xraL();
                        break;
                    case 0xAE:
                        emulator.xraM();
                        break;
                    case 0xAF:
                        emulator.xraA();
                        break;
                    case 0xB0:
                        emulator.orB();
                        break;
                    case 0xB1:
                        emulator.orC();
                        break;
                    case 0xB2:
                        emulator.orD();
                        break;
                    case 0xB3:
                        emulator.orE();
                        break;
                    case 0xB4:
                        emulator.orH();
                        break;
                    case 0xB5:
                        emulator.orL();
                        break;
                    case 0xB6:
                        emulator.orM();
                        break;
                    case 0xB7:
                        emulator.orA();
                        break;
                    case 0xB8:
                        emulator.cmpB();
                        break;
                    case 0xB9:
                        emulator.cmpC();
                        break;
                    case 0xBA:
                        emulator.cmpD();
                        break;
                    case 0xBB:
                        emulator.cmpE();
                        break;
                    case 0xBC:
                        emulator.cmpH();
                        break;
                    case 0xBD:
                        emulator.cmpL();
                        break;
                    case 0xBE:
                        emulator.cmpM();
                        break;
                    case 0xBF:
                        emulator.cmpA();
                        break;
                    // From 0xC0 the low digit picks the kind: 0/8 conditional return, 2/A
                    // conditional jump, 4/C conditional call, 1 pop, 5 push, 6/E immediate.
                    // Conditions run NotZero, Zero, NotCarry, Carry, ParityOdd, ParityEven,
                    // Positive, Minus across rows 0xC0, 0xC8, … 0xF8. Example: 0xDC is row 0xD8
                    // (Carry) with low digit C (call), so callIfCarry.
                    case 0xC0:
                        emulator.returnIfNotZero();
                        break;
                    case 0xC1:
                        emulator.popB();
                        break;
                    case 0xC2:
                        emulator.jumpIfNotZero();
                        break;
                    case 0xC3:
                        emulator.jump();
                        break;
                    case 0xC4:
                        emulator.callIfNotZero();
                        break;
                    case 0xC5:
                        emulator.pushB();
                        break;
                    case 0xC6:
                        emulator.addImmediate();
                        break;
                    // The RST opcodes map to restart((opcode − 0xC7) / 8), so 0xC7 gives 0 and
                    // 0xEF gives (0xEF − 0xC7) / 8 = 5.
                    case 0xC7:
                        emulator.restart(0);
                        break;
                    case 0xC8:
                        emulator.returnIfZero();
                        break;
                    case 0xC9:
                        emulator.ret();
                        break;
                    case 0xCA:
                        emulator.jumpIfZero();
                        break;
                    case 0xCC:
                        emulator.callIfZero();
                        break;
                    case 0xCD:
                        emulator.call();
                        break;
                    case 0xCE:
                        emulator.addWithCarryImmediate();
                        break;
                    case 0xCF:
                        emulator.restart(1);
                        break;
                    case 0xD0:
                        emulator.returnIfNotCarry();
                        break;
                    case 0xD1:
                        emulator.popD();
                        break;
                    case 0xD2:
                        emulator.jumpIfNotCarry();
                        break;
                    case 0xD3:
                        emulator.outPort();
                        break;
                    case 0xD4:
                        emulator.callIfNotCarry();
                        break;
                    case 0xD5:
                        emulator.pushD();
                        break;
                    case 0xD6:
                        emulator.subImmediate();
                        break;
                    case 0xD7:
                        emulator.restart(2);
                        break;
                    case 0xD8:
                        emulator.returnIfCarry();
                        break;
                    case 0xDA:
                        emulator.jumpIfCarry();
                        break;
                    case 0xDB:
                        emulator.inPort();
                        break;
                    case 0xDC:
                        emulator.callIfCarry();
                        break;
                    case 0xDE:
                        emulator.sbiImmediate();
                        break;
                    case 0xDF:
                        emulator.restart(3);
                        break;
                    case 0xE0:
                        emulator.returnIfParityOdd();
                        break;
                    case 0xE1:
                        emulator.popH();
                        break;
                    case 0xE2:
                        emulator.jumpIfParityOdd();
                        break;
                    case 0xE3:
                        emulator.xthl();
                        break;
                    case 0xE4:
                        emulator.callIfParityOdd();
                        break;
                    case 0xE5:
                        emulator.pushH();
                        break;
                    case 0xE6:
                        emulator.aniImmediate();
                        break;
                    case 0xE7:
                        emulator.restart(4);
                        break;
                    case 0xE8:
                        emulator.returnIfParityEven();
                        break;
                    case 0xE9:
                        emulator.pchl();
                        break;
                    case 0xEA:
                        emulator.jumpIfParityEven();
                        break;
                    case 0xEB:
                        emulator.xchg();
                        break;
                    case 0xEC:
                        emulator.callIfParityEven();
                        break;
                    case 0xEE:
                        emulator.xriImmediate();
                        break;
                    case 0xEF:
                        emulator.restart(5);
                        break;
                    case 0xF0:
                        emulator.returnIfPositive();
                        break;
                    case 0xF1:
                        emulator.popPsw();
                        break;
                    case 0xF2:
                        emulator.jumpIfPositive();
                        break;
                    case 0xF3:
                        emulator.disableInterrupts();
                        break;
                    case 0xF4:
                        emulator.callIfPositive();
                        break;
                    case 0xF5:
                        emulator.pushPsw();
                        break;
                    case 0xF6:
                        emulator.oriImmediate();
                        break;
                    case 0xF7:
                        emulator.restart(6);
                        break;
                    case 0xF8:
                        emulator.returnIfMinus();
                        break;
                    case 0xF9:
                        emulator.loadSpFromHl();
                        break;
                    case 0xFA:
                        emulator.jumpIfMinus();
                        break;
                    case 0xFB:
                        emulator.enableInterrupts();
                        break;
                    case 0xFC:
                        emulator.callIfMinus();
                        break;
                    case 0xFE:
                        emulator.compareImmediate();
                        break;
                    case 0xFF:
                        emulator.restart(7);
                        break;
                }

                // Runs every iteration, including one whose opcode matched no case label, such as
                // 0x08 or 0xCB, where no emulator method was called. The UI thread handles each
                // update later, so the displayed count can trail the emulator.
                publishProgress(emulator.getCycles());
            }

            // Called once after the loop, on the worker thread and before onPostExecute, whether
            // the run was stopped by onClick or by reportError.
            emulator.recordState();
            return null;
        }
    }

    /**
     * The order matters: window flags are set before setContentView, the layout is inflated before
     * initViews looks up views, and initViews runs before the task reads running.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while this window is shown, so the screen does not time out during
        // a long run.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Passing FLAG_FULLSCREEN as both value and mask turns fullscreen on and leaves other
        // window flags as they are.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.executing);
        initViews();

        // A fresh ProgramRunner is needed for each run, since an AsyncTask instance can be
        // executed only once.
        new ProgramRunner().execute();

    }

    /**
     * A click on bStopExecution only clears running. The worker finishes its current instruction
     * and records state, then onPostExecute closes the screen, with a dialog only if an error was
     * reported.
     */
    @Override
    public void onClick(View v) {

        // Clicks from any other view id match no case and change nothing.
        switch (v.getId()) {
            case R.id.bStopExecution:
                running = false;
                break;
        }
    }
}
