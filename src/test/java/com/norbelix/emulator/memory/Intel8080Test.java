package com.norbelix.emulator.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.norbelix.emulator.Looping;
import com.norbelix.emulator.data.Preferences;
import com.norbelix.emulator.instruction.Instruction;
import com.norbelix.emulator.ui.activity.Executing;
import com.norbelix.emulator.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/**
 * Runs small programs through the Executing screen as the trainer kit starts it and checks the
 * registers, flags, trace and memory it saves.
 */
@RunWith(RobolectricTestRunner.class)
public class Intel8080Test {
    private Context context;

    @Before
    public void fillMemory() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Looping.fillMemory(context);
    }

    /** Registers given as "A", "10", ... are stored first, as EXAM REG does. */
    private void registers(String... pairs) {
        Preferences preferences = Preferences.open(context);
        for (int i = 0; i < pairs.length; i += 2) {
            preferences.putString(pairs[i], pairs[i + 1]);
        }
        preferences.commit();
    }

    /** Writes the bytes from 8000, stores PC 8000 and runs Executing until it ends or errs. */
    private SharedPreferences run(String... bytes) throws Exception {
        String address = "8000";
        for (String b : bytes) {
            AppUtils.writeData(context, address, b);
            address = MemoryHelper.increment(address);
        }
        Preferences.open(context).putString("PC", "8000").commit();
        Executing activity = Robolectric.buildActivity(Executing.class).setup().get();
        Looping.until(() -> activity.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static void assertRegs(SharedPreferences saved, String... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            assertEquals(pairs[i], pairs[i + 1], saved.getString(pairs[i], null));
        }
    }

    @Test
    public void flagByteIsSaved() throws Exception {
        // MVI A,FF / ADI 01 / HLT: Z, AC, P and CY set
        assertRegs(run("3E", "FF", "C6", "01", "76"), "A", "00", "F", "55", "PC", "8004");
    }

    @Test
    public void aciAndSbiAddAndSubtractTheCarry() throws Exception {
        registers("A", "10");
        // STC / ACI 05 / MOV B,A / STC / MVI A,10 / SBI 05 / HLT
        assertRegs(run("37", "CE", "05", "47", "37", "3E", "10", "DE", "05", "76"), "B", "16", "A", "0A");
    }

    @Test
    public void adcAndSbbUseTheCarryFromBefore() throws Exception {
        registers("A", "FF", "B", "01");
        // ADD B / ADC C (00FF + 0001 = 0100) / MOV H,A / STC / SBB A (01 - 01 - 1) / HLT
        assertRegs(run("80", "89", "67", "37", "9F", "76"), "H", "01", "A", "FF", "F", "95");
    }

    @Test
    public void carryOutOfTheCarryInStepIsKept() throws Exception {
        // STC / MVI A,FF / MVI B,00 / ADC B (FF + 00 + 1 = 00, CY 1) / SBB B (00 - 00 - 1 = FF, CY 1) / HLT
        assertRegs(run("37", "3E", "FF", "06", "00", "88", "98", "76"), "A", "FF", "F", "85");
    }

    @Test
    public void logicOpsGiveAHexByte() throws Exception {
        registers("A", "0F", "B", "3C");
        // ANA B / MOV C,A / ORI 30 / MOV D,A / XRA B / HLT
        assertRegs(run("A0", "4F", "F6", "30", "57", "A8", "76"), "C", "0C", "D", "3C", "A", "00", "F", "44");
    }

    @Test
    public void daaGivesOneByte() throws Exception {
        registers("A", "0F");
        assertRegs(run("27", "76"), "A", "15");
    }

    @Test
    public void inxBChangesNoFlag() throws Exception {
        // MVI A,01 / DCR A / LXI B,0000 / INX B / JZ 800B / HLT / HLT
        assertRegs(run("3E", "01", "3D", "01", "00", "00", "03", "CA", "0B", "80", "76", "76"),
                "C", "01", "PC", "800B");
    }

    @Test
    public void jumpTo8000RunsItsFirstByte() throws Exception {
        // INR B / INR A / CPI 02 / JNZ 8000 / HLT
        assertRegs(run("04", "3C", "FE", "02", "C2", "00", "80", "76"), "B", "02", "A", "02");
    }

    @Test
    public void popPswRestoresTheFlagsAJcReads() throws Exception {
        // LXI SP,9F00 / MVI A,55 / ORA A / STC / PUSH PSW (F 05) / XRA A / POP PSW / JC 800E / HLT
        // 800E: MVI B,02 / HLT
        assertRegs(run("31", "00", "9F", "3E", "55", "B7", "37", "F5", "AF", "F1", "DA", "0E", "80", "76",
                "06", "02", "76"), "A", "55", "F", "05", "B", "02");
    }

    @Test
    public void xthlExchangesHlWithTheStackTop() throws Exception {
        registers("H", "12", "L", "34", "SP", "9000");
        AppUtils.writeData(context, "9000", "CD");
        AppUtils.writeData(context, "9001", "AB");
        assertRegs(run("E3", "76"), "H", "AB", "L", "CD", "SP", "9000");
        assertEquals("34", AppUtils.readData(context, "9000"));
        assertEquals("12", AppUtils.readData(context, "9001"));
    }

    @Test
    public void staxDWithABadAddressSavesItsOwnPc() throws Exception {
        // NOP / STAX D with DE 0000
        SharedPreferences saved = run("00", "12");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertRegs(saved, "PC", "8001");
    }

    @Test
    public void cycleFiguresMatchThe8085() throws Exception {
        // LDA 9000 / CP 8007 (taken) / HLT / SUI 01 / SBI 01 / HLT
        SharedPreferences saved = run("3A", "00", "90", "F4", "07", "80", "76", "D6", "01", "DE", "01", "76");
        ArrayList<Instruction> trace = AppUtils.parseInstructions(saved.getString("execution_detail", null));
        StringBuilder figures = new StringBuilder();
        for (Instruction instruction : trace) {
            figures.append(instruction.getOpcode()).append('/').append(instruction.getCycles()).append(' ');
        }
        assertEquals("4/13 5/18 2/7 2/7 2/7 ", figures.toString());
        assertRegs(saved, "A", "FD");
    }

    @Test
    public void rstEndsTheRunAsHltDoes() throws Exception {
        // MVI A,42 / RST 5
        SharedPreferences saved = run("3E", "42", "EF");
        ArrayList<Instruction> trace = AppUtils.parseInstructions(saved.getString("execution_detail", null));
        assertEquals("RST 5", trace.get(trace.size() - 1).getInstruction());
        assertRegs(saved, "A", "42", "PC", "8002");
    }
}
