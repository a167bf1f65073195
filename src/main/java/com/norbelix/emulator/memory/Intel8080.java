/*
 * Emulates an Intel 8080 one instruction per public method call, keeping every register as a hex
 * string and reaching memory only through the nested Memory interface. create loads the registers
 * from Preferences and splits the stored flag byte into the inherited static flag fields. Each
 * instruction method reads its operands at the program counter, changes registers, flags or
 * memory, and calls record. record appends a trace entry, adds the T-states to the cycle total and
 * steps the counter, so jumps, calls and returns aim one byte short of their target. Failed
 * address checks log an ERROR entry and pass a message to Memory.reportError, and recordState
 * writes the registers and trace back to Preferences.
 */
package com.norbelix.emulator.memory;

import android.content.Context;

import com.norbelix.emulator.R;
import com.norbelix.emulator.data.Preferences;
import com.norbelix.emulator.instruction.Instruction;
import com.norbelix.emulator.util.AppUtils;

import java.util.ArrayList;

/**
 * Instances come only from create, because the constructor is private. The flag fields sign, zero,
 * halfCarry, parity and carry are not declared here and are assigned from the static splitFlags,
 * so they are static and shared by every instance of the class.
 */
public class Intel8080 extends MemoryHelper {
    private final String tag = "MemoryHelper";
    /**
     * Every call to record appends one entry here, ERROR entries included; recordState turns the
     * whole list into JSON under the execution_detail key.
     */
    private ArrayList<Instruction> trace;
    private Memory memory;
    /**
     * The 8-bit registers hold two hex digits and the counter and stack pointer hold four. Checks
     * such as equals("FF"), equals("00") and equals("9FFF") only match upper-case digits.
     * flagsByte mirrors the flags only at load, push and save time; instructions test and change
     * the separate static flag fields.
     */
    private String stackPointer, programCounter, accumulator, flagsByte,
            regB, regC, regD, regE, regH, regL;
    /**
     * Running total of the T-states passed to record since create. ERROR entries pass 0, so they
     * add nothing.
     */
    private int cycles = 0;
    /**
     * Used to open Preferences in recordState and to look up the out-of-memory string resource.
     */
    private Context context;

    private Intel8080() {}

    /**
     * A default applies only when its key is missing. PC 8000 and SP 9FFF are the two bounds that
     * outOfMemoryMessage reports, and every other register starts at 00.
     */
    public static Intel8080 create(Context context, Memory memory) {
        Preferences preferences = Preferences.open(context);
        Intel8080 instance = new Intel8080();
        instance.context = context;

        instance.accumulator = preferences.getString("A", "00");
        instance.regB = preferences.getString("B", "00");
        instance.regC = preferences.getString("C", "00");
        instance.regD = preferences.getString("D", "00");
        instance.regE = preferences.getString("E", "00");
        instance.flagsByte = preferences.getString("F", "00");
        instance.regH = preferences.getString("H", "00");
        instance.regL = preferences.getString("L", "00");
        instance.programCounter = preferences.getString("PC", "8000");
        instance.stackPointer = preferences.getString("SP", "9FFF");
        preferences.commit();

        instance.trace = new ArrayList<>();
        instance.memory = memory;

        // The flags come only from the stored F byte. Because they are static, this also replaces
        // the flags seen by any other instance.
        splitFlags(instance.flagsByte);

        return instance;
    }

    /**
     * Takes one flag per bit, with charAt(0) as the top bit: sign from bit 7, zero from bit 6,
     * half carry from bit 4, parity from bit 2 and carry from bit 0, as in the 8080 flag byte.
     * Positions 2, 4 and 6 of the string are ignored. hexToBinary must return at least eight
     * characters, or charAt(7) throws. For example, an F byte of 41 whose binary string is
     * 01000001 sets zero and carry to 1 and the other three flags to 0.
     */
    private static void splitFlags(String flagsByte) {
        String flags = hexToBinary(flagsByte);
        sign = String.valueOf(flags.charAt(0));
        zero = String.valueOf(flags.charAt(1));
        halfCarry = String.valueOf(flags.charAt(3));
        parity = String.valueOf(flags.charAt(5));
        carry = String.valueOf(flags.charAt(7));
    }

    /**
     * Every instruction goes through here, so this is where PC moves past an instruction's last
     * byte. Operand reads leave PC on that byte, and this increment steps onto the next opcode.
     * For example, MVI B at 8000 reads its operand at 8001 and ends with PC at 8002. The ERROR
     * paths call it too, so PC still moves one byte before reportError runs.
     */
    private void record(String mnemonic, int size, int tStates) {
        trace.add(new Instruction(mnemonic, size, tStates));
        cycles = cycles + tStates;
        programCounter = increment(programCounter);
    }

    /**
     * The address one below a jump, call or return target, so that record lands on the target.
     * decrement holds 8000, so 8000 becomes 7FFF here.
     */
    private String beforeTarget(String target) {
        return target.equals("8000") ? "7FFF" : decrement(target);
    }

    /**
     * Shared by INR for B, C, D, E, H, L and A. The new value is returned for the caller to store,
     * and the flags are set from that new value by updateFlagsLow before the trace entry is added.
     */
    private String incrementReg(String value, String reg) {
        value = incrementByte(value);
        updateFlagsLow(value);
        record("INR " + reg, 1, 4);
        return value;
    }

    /**
     * Counterpart of incrementReg for DCR. The flags come from the new value through
     * updateFlagsHigh rather than updateFlagsLow.
     */
    private String decrementReg(String value, String reg) {
        value = decrementByte(value);
        updateFlagsHigh(value);
        record("DCR " + reg, 1, 4);
        return value;
    }

    /**
     * Shared by DAD B, D, H and SP. The result of add is split by position, first two digits to H
     * and last two to L, so add must return exactly four digits. If add returns 1334, H becomes 13
     * and L becomes 34.
     */
    private void addToHl(String pair, String name) {
        String result = add(pair, regH + regL);
        regH = result.substring(0, 2);
        regL = result.substring(2, 4);
        record("DAD " + name, 3, 10);
    }

    /**
     * Shared by every MOV M,r. HL is checked before the write, and on failure nothing is written,
     * the ERROR entry is recorded and code 3 is reported; this class uses code 3 for every HL
     * failure.
     */
    private void storeToMemory(String value, String reg) {
        if (isValidAddress(regH + regL)) {
            memory.write(regH + regL, value);
            record("MOV M," + reg, 2, 7);
        } else {
            record("ERROR", 0, 0);
            memory.reportError(3, outOfMemoryMessage("HL", regH + regL));
        }
    }

    /**
     * Fills the out-of-memory string resource with the pointer name, the rejected address and the
     * bounds 8000 and 9FFF, the same two values create uses as the PC and SP defaults.
     */
    private String outOfMemoryMessage(String pointer, String address) {
        return context.getString(R.string.error_out_of_memory, pointer, address, "8000", "9FFF");
    }

    /**
     * PC is stepped onto the operand before the read, so the value comes from the byte after the
     * opcode, and record then moves PC past it. The value also goes into the trace text, as in MVI
     * E,3F.
     */
    private String loadImmediate(String reg) {
        programCounter = increment(programCounter);
        String value = memory.read(programCounter);
        record("MVI " + reg + "," + value, 2, 7);
        return value;
    }

    public void incrementE() {
        regE = incrementReg(regE, "E");
    }

    public void decrementE() {
        regE = decrementReg(regE, "E");
    }

    public void mviE() {
        regE = loadImmediate("E");
    }

    /**
     * The old carry becomes bit 7 and bit 0 becomes the new carry. The old carry is saved first
     * because the result needs it after carry is overwritten. With A 01 and carry 0, carry becomes
     * 1 and A becomes 00.
     */
    public void rotateRightThroughCarry() {
        String binary = hexToBinary(accumulator);
        String oldCarry = carry;
        carry = String.valueOf(binary.charAt(7));
        String result = oldCarry + binary.substring(0, 7);
        accumulator = toHexByte(Integer.parseInt(result, 2));
        record("RAR", 1, 4);
    }

    /**
     * RIM only adds a trace entry; A and the flags are untouched.
     */
    public void readInterruptMask() { record("RIM", 1, 4); }

    /**
     * The operand bytes are low then high: L comes from the byte after the opcode and H from the
     * byte after that, so bytes 34 12 give HL 1234.
     */
    public void lxiH() {
        programCounter = increment(programCounter);
        regL = memory.read(programCounter);
        programCounter = increment(programCounter);
        regH = memory.read(programCounter);
        record("LXI H," + regH + regL, 3, 10);
    }

    /**
     * The address puts the second operand byte in front of the first, so bytes 00 90 give 9000. L
     * goes to that address and H to the next one. If the check fails nothing is written and code 5
     * is reported, the code every direct-address instruction here uses.
     */
    public void storeHlDirect() {
        programCounter = increment(programCounter);
        String lower = memory.read(programCounter);
        programCounter = increment(programCounter);
        String address = memory.read(programCounter) + lower;
        if (isValidAddress(address)) {
            memory.write(address, regL);
            String next = increment(address);
            memory.write(next, regH);
            record("SHLD " + address, 5, 16);
        } else {
            record("ERROR", 0, 0);
            memory.reportError(5, outOfMemoryMessage("The given address", address));
        }
    }

    /**
     * H is bumped only when the new L is 00, so when L steps from FF to 00, HL 12FF becomes 1300.
     * No flags are touched.
     */
    public void incrementHl() {
        String h = regH, l = regL;
        l = incrementByte(l);
        if (l.equals("00")) {
            h = incrementByte(h);
        }
        regH = h;
        regL = l;
        record("INX H", 1, 6);
    }

    public void incrementH() {
        regH = incrementReg(regH, "H");
    }

    public void decrementH() {
        regH = decrementReg(regH, "H");
    }

    public void mviH() {
        regH = loadImmediate("H");
    }

    /**
     * Works on the two hex digits of A separately, high and low.
     */
    public void decimalAdjust() {
        String first = String.valueOf(accumulator.charAt(0));
        String second = String.valueOf(accumulator.charAt(1));
        int high = Integer.valueOf(first, 16);
        int low = Integer.valueOf(second, 16);
        // Low-digit step: a digit above 9 is moved into the high digit by subtracting 10 and
        // adding one to high; otherwise a set half carry adds 6. With A 9B, low B becomes 1 and
        // high 9 becomes A.
        if (low > 9 || halfCarry.equals("1")) {
            if (low > 9) {
                high++;
                low = low - 10;
            } else {
                low = low + 6;
            }
            halfCarry = "1";
        }
        // High-digit step with the same rule: continuing with 9B, high A becomes 0 and carry is
        // set, so A ends as 01. With A 12, half carry 1 and carry 0, only the low step runs and A
        // becomes 18.
        if (high > 9 || carry.equals("1")) {
            if (high > 9) {
                high = high - 10;
            } else {
                high = high + 6;
            }
            carry = "1";
        }
        // Both digits are at most 15 by this point (a high digit of 16 from the low step is cut to
        // 6 above), so the value passed to toHexByte never exceeds FF.
        accumulator = toHexByte(high * 16 + low);
        updateFlags(accumulator);
        record("DAA", 1, 4);
    }

    /**
     * HL is given as both operands, so this doubles HL, whatever the flags or SP hold.
     */
    public void addHlToHl() {
        addToHl(regH + regL, "H");
    }

    /**
     * L comes from the address and H from the next byte, the same order storeHlDirect writes them.
     * A value stored by SHLD at an address therefore comes back unchanged through LHLD from it.
     */
    public void loadHlDirect() {
        programCounter = increment(programCounter);
        String lower = memory.read(programCounter);
        programCounter = increment(programCounter);
        String address = memory.read(programCounter);
        address += lower;
        if (isValidAddress(address)) {
            regL = memory.read(address);
            String next = increment(address);
            regH = memory.read(next);
            record("LHLD " + address, 5, 16);
        } else {
            record("ERROR", 0, 0);
            memory.reportError(5, outOfMemoryMessage("The given address", address));
        }
    }

    /**
     * H drops only when the new L is FF, so when L steps from 00 to FF, HL 1300 becomes 12FF. No
     * flags are touched.
     */
    public void decrementHl() {
        String h = regH, l = regL;
        l = decrementByte(l);
        if (l.equals("FF")) {
            h = decrementByte(h);
        }
        regH = h;
        regL = l;
        record("DCX H", 1, 6);
    }

    public void incrementL() {
        regL = incrementReg(regL, "L");
    }

    public void decrementL() {
        regL = decrementReg(regL, "L");
    }

    public void mviL() {
        regL = loadImmediate("L");
    }

    /**
     * Subtracting from 255 flips every bit of the byte, so 3C becomes C3. No flag is changed.
     */
    public void complementA() {
        accumulator = toHexByte(255 - hexToInt(accumulator));
        record("CMA", 1, 4);
    }

    /**
     * SIM, like RIM, EI and DI, only adds a trace entry and 4 T-states; no register or flag
     * changes.
     */
    public void setInterruptMask() { record("SIM", 1, 4); }

    /**
     * SP takes the operand bytes, low then high, with no range check. The stack instructions check
     * SP when they next use it.
     */
    public void lxiSp() {
        programCounter = increment(programCounter);
        String lower = memory.read(programCounter);
        programCounter = increment(programCounter);
        stackPointer = memory.read(programCounter) + lower;
        record("LXI SP," + stackPointer, 3, 10);
    }

    /**
     * The address is built in the same low-then-high order as SHLD, and only A is written. On
     * failure nothing is written and code 5 is reported.
     */
    public void storeADirect() {
        programCounter = increment(programCounter);
        String lower = memory.read(programCounter);
        programCounter = increment(programCounter);
        String address = memory.read(programCounter) + lower;
        if (isValidAddress(address)) {
            memory.write(address, accumulator);
            record("STA " + address, 4, 13);
        } else {
            record("ERROR", 0, 0);
            memory.reportError(5, outOfMemoryMessage("The given address", address));
        }
    }

    /**
     * SP is held at 9FFF, so INX SP there leaves it unchanged but still records the entry and its
     * 6 T-states.
     */
    public void incrementSp() {
        if (!stackPointer.equals("9FFF")) {
            stackPointer = increment(stackPointer);
        }
        record("INX SP", 1, 6);
    }

    /**
     * Reads the byte at HL, changes it and writes it back. The write happens before the flag
     * update, so the flags describe the stored value.
     */
    public void incrementM() {
        String address = regH + regL;
        if (isValidAddress(address)) {
            String value = memory.read(address);
            value = incrementByte(value);
            memory.write(address, value);
            // Carry is saved and restored around updateFlags, so INR M leaves carry as it was
            // whatever updateFlags sets; the other flags follow the new byte.
            String oldCarry = carry;
            updateFlags(value);
            carry = oldCarry;
            record("INR M", 3, 10);
        } else {
            record("ERROR", 0, 0);
            memory.reportError(3, outOfMemoryMessage("HL", regH + regL));
        }
    }

    /**
     * Mirror of incrementM for DCR M, with carry preserved across updateFlags in the same way.
     */
    public void decrementM() {
        String address = regH + regL;
        if (isValidAddress(address)) {
            String value = memory.read(address);
            value = decrementByte(value);
            memory.write(address, value);
            String oldCarry = carry;
            updateFlags(value);
            carry = oldCarry;
            record("DCR M", 3, 10);
        } else {
            record("ERROR", 0, 0);
            memory.reportError(3, outOfMemoryMessage("HL", regH + regL));
        }
    }

    /**
     * The operand is read and PC advanced before HL is checked, so on failure PC still ends past
     * the operand byte and the next opcode is not misread.
     */
    public void mviM() {
        programCounter = increment(programCounter);
        String value = memory.read(programCounter);
        if (isValidAddress(regH + regL)) {
            memory.write(regH + regL, value);
            record("MVI M," + value, 3, 10);
        } else {
            record("ERROR", 0, 0);
            memory.reportError(3, outOfMemoryMessage("HL", regH + regL));
        }
    }

    /**
     * Returns the byte at PC without moving it. After an instruction completes normally, PC points
     * at the next opcode, so this reads the next instruction's opcode.
     */
    public String readNextByte() {
        return memory.read(programCounter);
    }

    /**
     * The vector appears only in the trace text. The run ends as with HLT: reportError with code 0
     * stops it, and record advances the counter.
     */
    public void restart(int vector) {
        memory.reportError(0, "");
        record("RST " + vector, 3, 12);
    }

    /**
     * Moves of a register to itself change nothing. Like MOV E,E, MOV H,H, MOV L,L, MOV B,B, MOV
     * C,C and MOV A,A, this only records the entry and its cycles.
     */
    public void movDD() {
        record("MOV D,D", 1, 4);
    }

    public void movDE() {
        regD = regE;
        record("MOV D,E", 1, 4);
    }

    public void movDH() {
        regD = regH;
        record("MOV D,H", 1, 4);
    }

    public void movDL() {
        regD = regL;
        record("MOV D,L", 1, 4);
    }

    /**
     * HL must pass isValidAddress before the read. On failure D keeps its old value and code 3 is
     * reported.
     */
    public void movDM() {
        if (isValidAddress(regH + regL)) {
            regD = memory.read(regH + regL);
            record("MOV D,M", 2, 7);
        } else {
            record("ERROR", 0, 0);
            memory.reportError(3, outOfMemoryMessage("HL", regH + regL));
        }
    }

    public void movDA() {
        regD = accumulator;
        record("MOV D,A", 1, 4);
    }

    public void movEB() {
        regE = regB;
        record("MOV E,B", 1, 4);
    }

    public void movEC() {
        regE = regC;
        record("MOV E,C", 1, 4);
    }

    public void movED() {
        regE = regD;
        record("MOV E,D", 1, 4);
    }

    public void movEE() {
        record("MOV E,E", 1, 4);
    }

    public void movEH() {
        regE = regH;
        record("MOV E,H", 1, 4);
    }

    public void movEL() {
        regE = regL;
        record("MOV E,L", 1, 4);
    }

    public void movEM() {
        if (isValidAddress(regH + regL)) {
            regE = memory.read(regH + regL);
            record("MOV E,M", 2, 7);
        } else {
            record("ERROR", 0, 0);
            memory.reportError(3, outOfMemoryMessage("HL", regH + regL));
        }
    }

    public void movEA() {
        regE = accumulator;
        record("MOV E,A", 1, 4);
    }

    public void movHB() {
        regH = regB;
        record("MOV H,B", 1, 4);
    }

    public void movHC() {
        regH = regC;
        record("MOV H,C", 1, 4);
    }

    public void movHD() {
        regH = regD;
        record("MOV H,D", 1, 4);
    }

    public void movHE() {
        regH = regE;
        record("MOV H,E", 1, 4);
    }

    public void movHH() {
        record("MOV H,H", 1, 4);
    }

    /**
     * H copies L, so HL 1234 becomes 3434.
     */
    public void movHL() {
        regH = regL;
        record("MOV H,L", 1, 4);
    }

    /**
     * The address is built from the old H before the read, and only then is H overwritten with the
     * byte found there.
     */
    public void movHM() {
        if (isValidAddress(regH + regL)) {
            regH = memory.read(regH + regL);
            record("MOV H,M", 2, 7);
        } else {
            record("ERROR", 0, 0);
            memory.reportError(3, outOfMemoryMessage("HL", regH + regL));
        }
    }

    public void movHA() {
        regH = accumulator;
        record("MOV H,A", 1, 4);
    }

    public void movLB() {
        regL = regB;
        record("MOV L,B", 1, 4);
    }

    public void movLC() {
        regL = regC;
        record("MOV L,C", 1, 4);
    }

    public void movLD() {
        regL = regD;
        record("MOV L,D", 1, 4);
    }

    public void movLE() {
        regL = regE;
        record("MOV L,E", 1, 4);
    }

    /**
     * Only carry is set; every other flag keeps its value.
     */
    public void setCarry() {
        carry = "1";
        record("STC", 1, 4);
    }

    /**
     * DAD SP adds the stack pointer to HL and leaves SP itself unchanged.
     */
    public void addSp() {
        addToHl(stackPointer, "SP");
    }

    /**
     * Builds the address as STA does and reads one byte into A. On failure A is kept and code 5 is
     * reported.
     */
    public void loadADirect() {
        programCounter = increment(programCounter);
        String lower = memory.read(programCounter);
        programCounter = increment(programCounter);
        String address = memory.read(programCounter);
        address += lower;
        if (isValidAddress(address)) {
            accumulator = memory.read(address);
            record("LDA " + address, 4, 13);
        } else {
            record("ERROR", 0, 0);
            memory.reportError(5, outOfMemoryMessage("The given address", address));
        }
    }

    /**
     * Held at 8000, the low bound, just as incrementSp is held at 9FFF. From 8001, SP steps to
     * 8000 and then stays there.
     */
    public void decrementSp() {
        if (!stackPointer.equals("8000")) {
            stackPointer = decrement(stackPointer);
        }
        record("DCX SP", 1, 6);
    }

    public void incrementA() {
        accumulator = incrementReg(accumulator, "A");
    }

    public void decrementA() {
        accumulator = decrementReg(accumulator, "A");
    }

    public void mviA() {
        accumulator = loadImmediate("A");
    }

    /**
     * Any value other than "0" counts as set, so the result is always "0" or "1".
     */
    public void complementCarry() {
        carry = carry.equals("0") ? "1" : "0";
        record("CMC", 1, 4);
    }

    public void movBB() {
        record("MOV B,B", 1, 4);
    }

    public void movBC() {
        regB = regC;
        record("MOV B,C", 1, 4);
    }

    public void movBD() {
        regB = regD;
        record("MOV B,D", 1, 4);
    }

    public void movBE() {
        regB = regE;
        record("MOV B,E", 1, 4);
    }

    public void movBH() {
        regB = regH;
        record("MOV B,H", 1, 4);
    }

    public void movBL() {
        regB = regL;
        record("MOV B,L", 1, 4);
    }

    public void movBM() {
        if (isValidAddress(regH + regL)) {
            regB = memory.read(regH + regL);
            record("MOV B,M", 2, 7);
        } else {
            record("ERROR", 0, 0);
            memory.reportError(3, outOfMemoryMessage("HL", regH + regL));
        }
    }

    public void movBA() {
        regB = accumulator;
        record("MOV B,A", 1, 4);
    }

    public void movCB() {
        regC = regB;
        record("MOV C,B", 1, 4);
    }

    public void movCC() {
        record("MOV C,C", 1, 4);
    }

    public void movCD() {
        regC = regD;
        record("MOV C,D", 1, 4);
    }

    public void movCE() {
        regC = regE;
        record("MOV C,E", 1, 4);
    }

    public void movCH() {
        regC = regH;
        record("MOV C,H", 1, 4);
    }

    public void movCL() {
        regC = regL;
        record("MOV C,L", 1, 4);
    }

    public void movCM() {
        if (isValidAddress(regH + regL)) {
            regC = memory.read(regH + regL);
            record("MOV C,M", 2, 7);
        } else {
            record("ERROR", 0, 0);
            memory.reportError(3, outOfMemoryMessage("HL", regH + regL));
        }
    }

    public void movCA() {
        regC = accumulator;
        record("MOV C,A", 1, 4);
    }

    public void movDB() {
        regD = regB;
        record("MOV D,B", 1, 4);
    }

    public void movDC() {
        regD = regC;
        record("MOV D,C", 1, 4);
    }

    public void nop() {
        record("NOP", 1, 4);
    }

    /**
     * The byte at HL is read only after the HL check. Unlike ADI, no updateFlags call follows the
     * sum.
     */
    public void addM() {
        if (isValidAddress(regH + regL)) {
            String value = memory.read(regH + regL);
            accumulator = addBytes(accumulator, value);
            record("ADD M", 2, 7);
        } else {
            record("ERROR", 0, 0);
            memory.reportError(3, outOfMemoryMessage("HL", regH + regL));
        }
    }

    /**
     * A is given as both operands of addBytes, so this doubles A.
     */
    public void addA() {
        accumulator = addBytes(accumulator, accumulator);
        record("ADD A", 1, 4);
    }

    /**
     * Carry is added first, as a byte 00 or 01, and the register value second, because addBytes
     * resets carry. For example, with carry 1, A 10 plus B 05 gives 16.
     */
    public void adcB() {
        accumulator = addWithCarry(accumulator, regB);
        record("ADC B", 1, 4);
    }

    public void adcC() {
        accumulator = addWithCarry(accumulator, regC);
        record("ADC C", 1, 4);
    }

    public void adcD() {
        accumulator = addWithCarry(accumulator, regD);
        record("ADC D", 1, 4);
    }

    public void adcE() {
        accumulator = addWithCarry(accumulator, regE);
        record("ADC E", 1, 4);
    }

    public void adcH() {
        accumulator = addWithCarry(accumulator, regH);
        record("ADC H", 1, 4);
    }

    public void adcL() {
        accumulator = addWithCarry(accumulator, regL);
        record("ADC L", 1, 4);
    }

    /**
     * The memory byte is read only after the HL check, then combined with A and carry through
     * addWithCarry, as in the register forms.
     */
    public void adcM() {
        if (isValidAddress(regH + regL)) {
            String value = memory.read(regH + regL);
            accumulator = addWithCarry(accumulator, value);
            record("ADC M", 2, 7);
        } else {
            record("ERROR", 0, 0);
            memory.reportError(3, outOfMemoryMessage("HL", regH + regL));
        }
    }

    public void adcA() {
        accumulator = addWithCarry(accumulator, accumulator);
        record("ADC A", 1, 4);
    }

    /**
     * SUB stores the result of subtractBytes in A. Any flag change comes from subtractBytes alone,
     * because no updateFlags call follows.
     */
    public void subB() {
        accumulator = subtractBytes(accumulator, regB);
        record("SUB B", 1, 4);
    }

    public void subC() {
        accumulator = subtractBytes(accumulator, regC);
        record("SUB C", 1, 4);
    }

    public void subD() {
        accumulator = subtractBytes(accumulator, regD);
        record("SUB D", 1, 4);
    }

    public void subE() {
        accumulator = subtractBytes(accumulator, regE);
        record("SUB E", 1, 4);
    }

    public void subH() {
        accumulator = subtractBytes(accumulator, regH);
        record("SUB H", 1, 4);
    }

    public void subL() {
        accumulator = subtractBytes(accumulator, regL);
        record("SUB L", 1, 4);
    }

    public void subM() {
        if (isValidAddress(regH + regL)) {
            String value = memory.read(regH + regL);
            accumulator = subtractBytes(accumulator, value);
            record("SUB M", 2, 7);
        } else {
            record("ERROR", 0, 0);
            memory.reportError(3, outOfMemoryMessage("HL", regH + regL));
        }
    }

    public void subA() {
        accumulator = subtractBytes(accumulator, accumulator);
        record("SUB A", 1, 4);
    }

    /**
     * SBB uses subtractWithBorrow, which also takes carry into account. The register is the second
     * operand and the result replaces A.
     */
    public void sbbB() {
        accumulator = subtractWithBorrow(accumulator, regB);
        record("SBB B", 1, 4);
    }

    public void sbbC() {
        accumulator = subtractWithBorrow(accumulator, regC);
        record("SBB C", 1, 4);
    }

    public void sbbD() {
        accumulator = subtractWithBorrow(accumulator, regD);
        record("SBB D", 1, 4);
    }

    public void sbbE() {
        accumulator = subtractWithBorrow(accumulator, regE);
        record("SBB E", 1, 4);
    }

    public void sbbH() {
        accumulator = subtractWithBorrow(accumulator, regH);
        record("SBB H", 1, 4);
    }

    public void sbbL() {
        accumulator = subtractWithBorrow(accumulator, regL);
        record("SBB L", 1, 4);
    }

    public void sbbM() {
        if (isValidAddress(regH + regL)) {
            String value = memory.read(regH + regL);
            accumulator = subtractWithBorrow(accumulator, value);
            record("SBB M", 2, 7);
        } else {
            record("ERROR", 0, 0);
            memory.reportError(3, outOfMemoryMessage("HL", regH + regL));
        }
    }

    public void sbbA() {
        accumulator = subtractWithBorrow(accumulator, accumulator);
        record("SBB A", 1, 4);
    }

    public void movLH() {
        regL = regH;
        record("MOV L,H", 1, 4);
    }

    public void movLL() {
        record("MOV L,L", 1, 4);
    }

    public void movLM() {
        if (isValidAddress(regH + regL)) {
            regL = memory.read(regH + regL);
            record("MOV L,M", 2, 7);
        } else {
            record("ERROR", 0, 0);
            memory.reportError(3, outOfMemoryMessage("HL", regH + regL));
        }
    }

    public void movLA() {
        regL = accumulator;
        record("MOV L,A", 1, 4);
    }

    public void storeB() {
        storeToMemory(regB, "B");
    }

    public void storeC() {
        storeToMemory(regC, "C");
    }

    public void storeD() {
        storeToMemory(regD, "D");
    }

    public void storeE() {
        storeToMemory(regE, "E");
    }

    public void storeH() {
        storeToMemory(regH, "H");
    }

    public void storeL() {
        storeToMemory(regL, "L");
    }

    /**
     * reportError with code 0 and an empty description is called before record, and the HLT entry
     * still moves PC on one byte. If recordState runs next, it steps PC back one, so the saved PC
     * is the HLT's own address.
     */
    public void halt() {
        memory.reportError(0, "");
        record("HLT", 2, 7);
    }

    public void storeA() {
        storeToMemory(accumulator, "A");
    }

    public void movAB() {
        accumulator = regB;
        record("MOV A,B", 1, 4);
    }

    public void movAC() {
        accumulator = regC;
        record("MOV A,C", 1, 4);
    }

    public void movAD() {
        accumulator = regD;
        record("MOV A,D", 1, 4);
    }

    public void movAE() {
        accumulator = regE;
        record("MOV A,E", 1, 4);
    }

    public void movAH() {
        accumulator = regH;
        record("MOV A,H", 1, 4);
    }

    public void movAL() {
        accumulator = regL;
        record("MOV A,L", 1, 4);
    }

    public void movAM() {
        if (isValidAddress(regH + regL)) {
            accumulator = memory.read(regH + regL);
            record("MOV A,M", 2, 7);
        } else {
            record("ERROR", 0, 0);
            memory.reportError(3, outOfMemoryMessage("HL", regH + regL));
        }
    }

    public void movAA() {
        record("MOV A,A", 1, 4);
    }

    public void addB() {
        accumulator = addBytes(accumulator, regB);
        record("ADD B", 1, 4);
    }

    public void addC() {
        accumulator = addBytes(accumulator, regC);
        record("ADD C", 1, 4);
    }

    public void addD() {
        accumulator = addBytes(accumulator, regD);
        record("ADD D", 1, 4);
    }

    public void addE() {
        accumulator = addBytes(accumulator, regE);
        record("ADD E", 1, 4);
    }

    public void addH() {
        accumulator = addBytes(accumulator, regH);
        record("ADD H", 1, 4);
    }

    public void addL() {
        accumulator = addBytes(accumulator, regL);
        record("ADD L", 1, 4);
    }

    /**
     * C takes the first operand byte and B the second, in the same low-then-high order as LXI H
     * and LXI D.
     */
    public void lxiB() {
        programCounter = increment(programCounter);
        regC = memory.read(programCounter);
        programCounter = increment(programCounter);
        regB = memory.read(programCounter);
        record("LXI B," + regB + regC, 3, 10);
    }

    /**
     * CMP computes A minus D only for its flags: the result goes to updateFlags and is then
     * dropped, so A and D are unchanged.
     */
    public void cmpD() {
        String result = subtractBytes(accumulator, regD);
        updateFlags(result);
        record("CMP D", 1, 4);
    }

    public void cmpE() {
        String result = subtractBytes(accumulator, regE);
        updateFlags(result);
        record("CMP E", 1, 4);
    }

    public void cmpH() {
        String result = subtractBytes(accumulator, regH);
        updateFlags(result);
        record("CMP H", 1, 4);
    }

    public void cmpL() {
        String result = subtractBytes(accumulator, regL);
        updateFlags(result);
        record("CMP L", 1, 4);
    }

    public void cmpM() {
        if (isValidAddress(regH + regL)) {
            String value = memory.read(regH + regL);
            String result = subtractBytes(accumulator, value);
            updateFlags(result);
            record("CMP M", 2, 7);
        } else {
            record("ERROR", 0, 0);
            memory.reportError(3, outOfMemoryMessage("HL", regH + regL));
        }
    }

    public void cmpA() {
        String result = subtractBytes(accumulator, accumulator);
        updateFlags(result);
        record("CMP A", 1, 4);
    }

    /**
     * SP is checked before the condition, so an invalid SP reports code 4 even when zero is 1 and
     * no return would happen. When the return is taken, the low byte is read at SP and the high
     * byte at SP+1, the order the calls push them. With 03 80 on the stack, the address is 8003,
     * beforeTarget steps it back, record lands on 8003, and SP rises by two.
     */
    public void returnIfNotZero() {
        if (isValidAddress(stackPointer)) {
            if (zero.equals("0")) {
                programCounter = memory.read(stackPointer);
                stackPointer = increment(stackPointer);
                programCounter = memory.read(stackPointer) + programCounter;
                programCounter = beforeTarget(programCounter);
                stackPointer = increment(stackPointer);
                record("RNZ", 3, 12);
            } else {
                record("RNZ", 1, 6);
            }
        } else {
            record("ERROR", 0, 0);
            memory.reportError(4, outOfMemoryMessage("SP", stackPointer));
        }
    }

    /**
     * C is popped from SP and B from SP+1, the reverse of pushB, and SP rises by two. The validity
     * check covers the starting SP.
     */
    public void popB() {
        if (isValidAddress(stackPointer)) {
            regC = memory.read(stackPointer);
            stackPointer = increment(stackPointer);
            regB = memory.read(stackPointer);
            stackPointer = increment(stackPointer);
            record("POP B", 3, 10);
        } else {
            record("ERROR", 0, 0);
            memory.reportError(4, outOfMemoryMessage("SP", stackPointer));
        }
    }

    /**
     * Taken: PC walks over both operand bytes, is set to the address they form, and is stepped
     * back by beforeTarget so record lands on it. Not taken: record moves PC onto the first
     * operand byte and the two increments skip both operand bytes, so a JNZ at 8000 that is not
     * taken leaves PC at 8003.
     */
    public void jumpIfNotZero() {
        if (zero.equals("0")) {
            programCounter = increment(programCounter);
            String lower = memory.read(programCounter);
            programCounter = increment(programCounter);
            programCounter = memory.read(programCounter) + lower;
            programCounter = beforeTarget(programCounter);
            record("JNZ", 3, 10);
        } else {
            record("JNZ", 2, 7);
            programCounter = increment(programCounter);
            programCounter = increment(programCounter);
        }
    }

    /**
     * With JMP 50 80 at 8000, the address formed is 8050; beforeTarget makes it 804F and record
     * moves PC to 8050.
     */
    public void jump() {
        programCounter = increment(programCounter);
        String lower = memory.read(programCounter);
        programCounter = increment(programCounter);
        programCounter = memory.read(programCounter) + lower;
        // The target is stepped back one so that record lands exactly on it.
        programCounter = beforeTarget(programCounter);
        record("JMP", 3, 10);
    }

    /**
     * The return address is the opcode address plus 3: PC is stepped over both operand bytes and
     * once more before it is split. Its high byte is pushed at SP-1 and its low byte at SP-2, so
     * the returns read low from SP and high from SP+1. A CNZ at 8000 with SP 9FFF stores 80 at
     * 9FFE and 03 at 9FFD and leaves SP at 9FFD.
     */
    public void callIfNotZero() {
        if (isValidAddress(stackPointer)) {
            if (zero.equals("0")) {
                programCounter = increment(programCounter);
                String lower = memory.read(programCounter);
                programCounter = increment(programCounter);
                // The target is computed and stepped back before PC moves on to the return
                // address, because PC is needed for both.
                String target = beforeTarget(memory.read(programCounter) + lower);
                programCounter = increment(programCounter);
                String returnHigh = programCounter.substring(0, 2);
                String returnLow = programCounter.substring(2, 4);
                programCounter = target;
                stackPointer = decrement(stackPointer);
                memory.write(stackPointer, returnHigh);
                stackPointer = decrement(stackPointer);
                memory.write(stackPointer, returnLow);
                record("CNZ", 5, 18);
            } else {
                record("CNZ", 2, 9);
                programCounter = increment(programCounter);
                programCounter = increment(programCounter);
            }
        } else {
            record("ERROR", 0, 0);
            memory.reportError(4, outOfMemoryMessage("SP", stackPointer));
        }
    }

    /**
     * SP is decremented before each write, so B lands at SP-1 and C at SP-2. From 9FFF, B goes to
     * 9FFE, C to 9FFD, and SP ends at 9FFD.
     */
    public void pushB() {
        if (isValidAddress(stackPointer)) {
            stackPointer = decrement(stackPointer);
            memory.write(stackPointer, regB);
            stackPointer = decrement(stackPointer);
            memory.write(stackPointer, regC);
            record("PUSH B", 3, 12);
        } else {
            record("ERROR", 0, 0);
            memory.reportError(4, outOfMemoryMessage("SP", stackPointer));
        }
    }

    /**
     * Unlike ADD r, the sum from addBytes is also passed through updateFlags.
     */
    public void addImmediate() {
        programCounter = increment(programCounter);
        String value = memory.read(programCounter);
        accumulator = addBytes(accumulator, value);
        updateFlags(accumulator);
        record("ADI " + value, 2, 7);
    }

    /**
     * Same pop order and SP check as RNZ; only the flag test is reversed.
     */
    public void returnIfZero() {
        if (isValidAddress(stackPointer)) {
            if (zero.equals("1")) {
                programCounter = memory.read(stackPointer);
                stackPointer = increment(stackPointer);
                programCounter = memory.read(stackPointer) + programCounter;
                programCounter = beforeTarget(programCounter);
                stackPointer = increment(stackPointer);
                record("RZ", 3, 12);
            } else {
                record("RZ", 1, 6);
            }
        } else {
            record("ERROR", 0, 0);
            memory.reportError(4, outOfMemoryMessage("SP", stackPointer));
        }
    }

    /**
     * Unconditional return: reads the low byte at SP and the high byte at SP+1, steps PC back
     * through beforeTarget and raises SP by two.
     */
    public void ret() {
        if (isValidAddress(stackPointer)) {
            programCounter = memory.read(stackPointer);
            stackPointer = increment(stackPointer);
            programCounter = memory.read(stackPointer) + programCounter;
            programCounter = beforeTarget(programCounter);
            stackPointer = increment(stackPointer);
            record("RET", 3, 10);
        } else {
            record("ERROR", 0, 0);
            memory.reportError(4, outOfMemoryMessage("SP", stackPointer));
        }
    }

    public void jumpIfZero() {
        if (zero.equals("1")) {
            programCounter = increment(programCounter);
            String lower = memory.read(programCounter);
            programCounter = increment(programCounter);
            programCounter = memory.read(programCounter) + lower;
            programCounter = beforeTarget(programCounter);
            record("JZ", 3, 10);
        } else {
            record("JZ", 2, 7);
            programCounter = increment(programCounter);
            programCounter = increment(programCounter);
        }
    }

    public void callIfZero() {
        if (isValidAddress(stackPointer)) {
            if (zero.equals("1")) {
                programCounter = increment(programCounter);
                String lower = memory.read(programCounter);
                programCounter = increment(programCounter);
                String target = beforeTarget(memory.read(programCounter) + lower);
                programCounter = increment(programCounter);
                String returnHigh = programCounter.substring(0, 2);
                String returnLow = programCounter.substring(2, 4);
                programCounter = target;
                stackPointer = decrement(stackPointer);
                memory.write(stackPointer, returnHigh);
                stackPointer = decrement(stackPointer);
                memory.write(stackPointer, returnLow);
                record("CZ", 5, 18);
            } else {
                record("CZ", 2, 9);
                programCounter = increment(programCounter);
                programCounter = increment(programCounter);
            }
        } else {
            record("ERROR", 0, 0);
            memory.reportError(4, outOfMemoryMessage("SP", stackPointer));
        }
    }

    /**
     * Same steps as the conditional calls without the condition. The SP check comes before any
     * operand is read, so on failure PC has moved only the one byte that record adds.
     */
    public void call() {
        if (isValidAddress(stackPointer)) {
            programCounter = increment(programCounter);
            String lower = memory.read(programCounter);
            programCounter = increment(programCounter);
            String target = beforeTarget(memory.read(programCounter) + lower);
            programCounter = increment(programCounter);
            String returnHigh = programCounter.substring(0, 2);
            String returnLow = programCounter.substring(2, 4);
            programCounter = target;
            stackPointer = decrement(stackPointer);
            memory.write(stackPointer, returnHigh);
            stackPointer = decrement(stackPointer);
            memory.write(stackPointer, returnLow);
            record("CALL", 5, 18);
        } else {
            record("ERROR", 0, 0);
            memory.reportError(4, outOfMemoryMessage("SP", stackPointer));
        }
    }

    public void addWithCarryImmediate() {
        programCounter = increment(programCounter);
        String value = memory.read(programCounter);
        // Carry is added to A first and the operand second; both steps go through addBytes.
        accumulator = addWithCarry(accumulator, value);
        record("ACI", 2, 7);
    }

    public void returnIfNotCarry() {
        if (isValidAddress(stackPointer)) {
            if (carry.equals("0")) {
                programCounter = memory.read(stackPointer);
                stackPointer = increment(stackPointer);
                programCounter = memory.read(stackPointer) + programCounter;
                programCounter = beforeTarget(programCounter);
                stackPointer = increment(stackPointer);
                record("RNC", 3, 12);
            } else {
                record("RNC", 1, 6);
            }
        } else {
            record("ERROR", 0, 0);
            memory.reportError(4, outOfMemoryMessage("SP", stackPointer));
        }
    }

    /**
     * E is popped from SP and D from SP+1, the reverse of pushD.
     */
    public void popD() {
        if (isValidAddress(stackPointer)) {
            regE = memory.read(stackPointer);
            stackPointer = increment(stackPointer);
            regD = memory.read(stackPointer);
            stackPointer = increment(stackPointer);
            record("POP D", 3, 10);
        } else {
            record("ERROR", 0, 0);
            memory.reportError(4, outOfMemoryMessage("SP", stackPointer));
        }
    }

    public void jumpIfNotCarry() {
        if (carry.equals("0")) {
            programCounter = increment(programCounter);
            String lower = memory.read(programCounter);
            programCounter = increment(programCounter);
            programCounter = memory.read(programCounter) + lower;
            programCounter = beforeTarget(programCounter);
            record("JNC", 3, 10);
        } else {
            record("JNC", 2, 7);
            programCounter = increment(programCounter);
            programCounter = increment(programCounter);
        }
    }

    /**
     * Only moves PC over the port byte and names that byte in the trace text; this method changes
     * no register, flag or memory.
     */
    public void outPort() {
        programCounter = increment(programCounter);
        record("OUT " + memory.read(programCounter), 3, 10);
    }

    public void callIfNotCarry() {
        if (isValidAddress(stackPointer)) {
            if (carry.equals("0")) {
                programCounter = increment(programCounter);
                String lower = memory.read(programCounter);
                programCounter = increment(programCounter);
                String target = beforeTarget(memory.read(programCounter) + lower);
                programCounter = increment(programCounter);
                String returnHigh = programCounter.substring(0, 2);
                String returnLow = programCounter.substring(2, 4);
                programCounter = target;
                stackPointer = decrement(stackPointer);
                memory.write(stackPointer, returnHigh);
                stackPointer = decrement(stackPointer);
                memory.write(stackPointer, returnLow);
                record("CNC", 5, 18);
            } else {
                record("CNC", 2, 9);
                programCounter = increment(programCounter);
                programCounter = increment(programCounter);
            }
        } else {
            record("ERROR", 0, 0);
            memory.reportError(4, outOfMemoryMessage("SP", stackPointer));
        }
    }

    /**
     * D is written at SP-1 and E at SP-2, the layout popD reads back.
     */
    public void pushD() {
        if (isValidAddress(stackPointer)) {
            stackPointer = decrement(stackPointer);
            memory.write(stackPointer, regD);
            stackPointer = decrement(stackPointer);
            memory.write(stackPointer, regE);
            record("PUSH D", 3, 12);
        } else {
            record("ERROR", 0, 0);
            memory.reportError(4, outOfMemoryMessage("SP", stackPointer));
        }
    }

    /**
     * The immediate operand is read from the byte after the opcode. As with SUB r, no updateFlags
     * call follows.
     */
    public void subImmediate() {
        programCounter = increment(programCounter);
        String value = memory.read(programCounter);
        accumulator = subtractBytes(accumulator, value);
        record("SUI " + value, 2, 7);
    }

    /**
     * ANA, XRA and ORA take their result from and, xor and or; no flag method is called here, so
     * any flag change comes from those helpers.
     */
    public void anaB() {
        accumulator = and(accumulator, regB);
        record("ANA B", 1, 4);
    }

    public void anaC() {
        accumulator = and(accumulator, regC);
        record("ANA C", 1, 4);
    }

    public void anaD() {
        accumulator = and(accumulator, regD);
        record("ANA D", 1, 4);
    }

    public void anaE() {
        accumulator = and(accumulator, regE);
        record("ANA E", 1, 4);
    }

    public void anaH() {
        accumulator = and(accumulator, regH);
        record("ANA H", 1, 4);
    }

    public void anaL() {
        accumulator = and(accumulator, regL);
        record("ANA L", 1, 4);
    }

    public void anaM() {
        if (isValidAddress(regH + regL)) {
            String value = memory.read(regH + regL);
            accumulator = and(accumulator, value);
            record("ANA M", 2, 7);
        } else {
            record("ERROR", 0, 0);
            memory.reportError(3, outOfMemoryMessage("HL", regH + regL));
        }
    }

    public void anaA() {
        accumulator = and(accumulator, accumulator);
        record("ANA A", 1, 4);
    }

    public void xraB() {
        accumulator = xor(accumulator, regB);
        record("XRA B", 1, 4);
    }

    public void xraC() {
        accumulator = xor(accumulator, regC);
        record("XRA C", 1, 4);
    }

    public void xraD() {
        accumulator = xor(accumulator, regD);
        record("XRA D", 1, 4);
    }

    public void xraE() {
        accumulator = xor(accumulator, regE);
        record("XRA E", 1, 4);
    }

    public void xraH() {
        accumulator = xor(accumulator, regH);
        record("XRA H", 1, 4);
    }

    public void xraL() {
        accumulator = xor(accumulator, regL);
        record("XRA L", 1, 4);
    }

    public void xraM() {
        if (isValidAddress(regH + regL)) {
            String value = memory.read(regH + regL);
            accumulator = xor(accumulator, value);
            record("XRA M", 2, 7);
        } else {
            record("ERROR", 0, 0);
            memory.reportError(3, outOfMemoryMessage("HL", regH + regL));
        }
    }

    public void xraA() {
        accumulator = xor(accumulator, accumulator);
        record("XRA A", 1, 4);
    }

    public void orB() {
        accumulator = or(accumulator, regB);
        record("ORA B", 1, 4);
    }

    public void orC() {
        accumulator = or(accumulator, regC);
        record("ORA C", 1, 4);
    }

    public void orD() {
        accumulator = or(accumulator, regD);
        record("ORA D", 1, 4);
    }

    public void orE() {
        accumulator = or(accumulator, regE);
        record("ORA E", 1, 4);
    }

    public void orH() {
        accumulator = or(accumulator, regH);
        record("ORA H", 1, 4);
    }

    public void orL() {
        accumulator = or(accumulator, regL);
        record("ORA L", 1, 4);
    }

    public void orM() {
        if (isValidAddress(regH + regL)) {
            String value = memory.read(regH + regL);
            accumulator = or(accumulator, value);
            record("ORA M", 2, 7);
        } else {
            record("ERROR", 0, 0);
            memory.reportError(3, outOfMemoryMessage("HL", regH + regL));
        }
    }

    public void orA() {
        accumulator = or(accumulator, accumulator);
        record("ORA A", 1, 4);
    }

    public void cmpB() {
        String result = subtractBytes(accumulator, regB);
        updateFlags(result);
        record("CMP B", 1, 4);
    }

    public void cmpC() {
        String result = subtractBytes(accumulator, regC);
        updateFlags(result);
        record("CMP C", 1, 4);
    }

    /**
     * Writes A to the address in BC. BC failures report code 1, while the DE forms use code 2.
     */
    public void storeAtBc() {
        if (isValidAddress(regB + regC)) {
            memory.write(regB + regC, accumulator);
            record("STAX", 2, 7);
        } else {
            record("ERROR", 0, 0);
            memory.reportError(1, outOfMemoryMessage("BC", regB + regC));
        }
    }

    /**
     * Unlike LXI SP, HL is validated before SP takes it, so on failure SP keeps its old value.
     */
    public void loadSpFromHl() {
        if (isValidAddress(regH + regL)) {
            stackPointer = regH + regL;
            record("SPHL", 3, 6);
        } else {
            record("ERROR", 0, 0);
            memory.reportError(3, outOfMemoryMessage("HL", regH + regL));
        }
    }

    public void jumpIfMinus() {
        if (sign.equals("1")) {
            programCounter = increment(programCounter);
            String lower = memory.read(programCounter);
            programCounter = increment(programCounter);
            programCounter = memory.read(programCounter) + lower;
            programCounter = beforeTarget(programCounter);
            record("JM", 3, 10);
        } else {
            record("JM", 2, 7);
            programCounter = increment(programCounter);
            programCounter = increment(programCounter);
        }
    }

    public void enableInterrupts() { record("EI", 1, 4); }

    public void callIfMinus() {
        if (isValidAddress(stackPointer)) {
            if (sign.equals("1")) {
                programCounter = increment(programCounter);
                String lower = memory.read(programCounter);
                programCounter = increment(programCounter);
                String target = beforeTarget(memory.read(programCounter) + lower);
                programCounter = increment(programCounter);
                String returnHigh = programCounter.substring(0, 2);
                String returnLow = programCounter.substring(2, 4);
                programCounter = target;
                stackPointer = decrement(stackPointer);
                memory.write(stackPointer, returnHigh);
                stackPointer = decrement(stackPointer);
                memory.write(stackPointer, returnLow);
                record("CM", 5, 18);
            } else {
                record("CM", 2, 9);
                programCounter = increment(programCounter);
                programCounter = increment(programCounter);
            }
        } else {
            record("ERROR", 0, 0);
            memory.reportError(4, outOfMemoryMessage("SP", stackPointer));
        }
    }

    /**
     * CPI leaves A unchanged: the operand from the byte after the opcode is subtracted only so
     * that updateFlags can set the flags from the result.
     */
    public void compareImmediate() {
        programCounter = increment(programCounter);
        String value = memory.read(programCounter);
        updateFlags(subtractBytes(accumulator, value));
        record("CPI", 2, 7);
    }

    /**
     * Total of all T-states recorded since create; ERROR entries add nothing.
     */
    public int getCycles() {
        return cycles;
    }

    /**
     * Saves every key create reads, plus the trace as JSON. getFlags first packs the static flags
     * into flagsByte, and PC is stepped back one before saving, so after HLT the saved PC is the
     * HLT's own address. All values go in one commit, together with is_trainer_calling set to
     * false.
     */
    public void recordState() {
        flagsByte = getFlags();
        programCounter = decrement(programCounter);
        Preferences.open(context)
                .putString("execution_detail", AppUtils.toJson(trace))
                .putString("A", accumulator)
                .putString("B", regB)
                .putString("C", regC)
                .putString("D", regD)
                .putString("E", regE)
                .putString("F", flagsByte)
                .putString("H", regH)
                .putString("L", regL)
                .putString("PC", programCounter)
                .putString("SP", stackPointer)
                .putBoolean("is_trainer_calling", false)
                .commit();
    }

    public void returnIfCarry() {
        if (isValidAddress(stackPointer)) {
            if (carry.equals("1")) {
                programCounter = memory.read(stackPointer);
                stackPointer = increment(stackPointer);
                programCounter = memory.read(stackPointer) + programCounter;
                programCounter = beforeTarget(programCounter);
                stackPointer = increment(stackPointer);
                record("RC", 3, 12);
            } else {
                record("RC", 1, 6);
            }
        } else {
            record("ERROR", 0, 0);
            memory.reportError(4, outOfMemoryMessage("SP", stackPointer));
        }
    }

    public void jumpIfCarry() {
        if (carry.equals("1")) {
            programCounter = increment(programCounter);
            String lower = memory.read(programCounter);
            programCounter = increment(programCounter);
            programCounter = memory.read(programCounter) + lower;
            programCounter = beforeTarget(programCounter);
            record("JC", 3, 10);
        } else {
            record("JC", 2, 7);
            programCounter = increment(programCounter);
            programCounter = increment(programCounter);
        }
    }

    /**
     * Like OUT, this only skips the port byte and names it in the trace; A is not changed.
     */
    public void inPort() {
        programCounter = increment(programCounter);
        record("IN " + memory.read(programCounter), 3, 10);
    }

    public void callIfCarry() {
        if (isValidAddress(stackPointer)) {
            if (carry.equals("1")) {
                programCounter = increment(programCounter);
                String lower = memory.read(programCounter);
                programCounter = increment(programCounter);
                String target = beforeTarget(memory.read(programCounter) + lower);
                programCounter = increment(programCounter);
                String returnHigh = programCounter.substring(0, 2);
                String returnLow = programCounter.substring(2, 4);
                programCounter = target;
                stackPointer = decrement(stackPointer);
                memory.write(stackPointer, returnHigh);
                stackPointer = decrement(stackPointer);
                memory.write(stackPointer, returnLow);
                record("CC", 5, 18);
            } else {
                record("CC", 2, 9);
                programCounter = increment(programCounter);
                programCounter = increment(programCounter);
            }
        } else {
            record("ERROR", 0, 0);
            memory.reportError(4, outOfMemoryMessage("SP", stackPointer));
        }
    }

    public void sbiImmediate() {
        programCounter = increment(programCounter);
        String value = memory.read(programCounter);
        // Carry is subtracted from A first and the operand second; both steps go through
        // subtractBytes.
        accumulator = subtractWithBorrow(accumulator, value);
        record("SBI " + value, 2, 7);
    }

    /**
     * Odd parity is the parity flag at 0; the pop order and SP check match the other returns.
     */
    public void returnIfParityOdd() {
        if (isValidAddress(stackPointer)) {
            if (parity.equals("0")) {
                programCounter = memory.read(stackPointer);
                stackPointer = increment(stackPointer);
                programCounter = memory.read(stackPointer) + programCounter;
                programCounter = beforeTarget(programCounter);
                stackPointer = increment(stackPointer);
                record("RPO", 3, 12);
            } else {
                record("RPO", 1, 6);
            }
        } else {
            record("ERROR", 0, 0);
            memory.reportError(4, outOfMemoryMessage("SP", stackPointer));
        }
    }

    /**
     * L is popped from SP and H from SP+1, the reverse of pushH.
     */
    public void popH() {
        if (isValidAddress(stackPointer)) {
            regL = memory.read(stackPointer);
            stackPointer = increment(stackPointer);
            regH = memory.read(stackPointer);
            stackPointer = increment(stackPointer);
            record("POP H", 3, 10);
        } else {
            record("ERROR", 0, 0);
            memory.reportError(4, outOfMemoryMessage("SP", stackPointer));
        }
    }

    public void jumpIfParityOdd() {
        if (parity.equals("0")) {
            programCounter = increment(programCounter);
            String lower = memory.read(programCounter);
            programCounter = increment(programCounter);
            programCounter = memory.read(programCounter) + lower;
            programCounter = beforeTarget(programCounter);
            record("JPO", 3, 10);
        } else {
            record("JPO", 2, 7);
            programCounter = increment(programCounter);
            programCounter = increment(programCounter);
        }
    }

    /**
     * L and H are exchanged with the two top stack bytes, L with SP and H with SP+1; SP is left
     * unchanged.
     */
    public void xthl() {
        if (isValidAddress(stackPointer)) {
            // The old H and L are kept in locals because both registers are overwritten before the
            // old values go to the stack.
            String h = regH, l = regL;
            regL = memory.read(stackPointer);
            regH = memory.read(increment(stackPointer));
            memory.write(stackPointer, l);
            memory.write(increment(stackPointer), h);
            record("XTHL", 5, 16);
        } else {
            record("ERROR", 0, 0);
            memory.reportError(4, outOfMemoryMessage("SP", stackPointer));
        }
    }

    public void callIfParityOdd() {
        if (isValidAddress(stackPointer)) {
            if (parity.equals("0")) {
                programCounter = increment(programCounter);
                String lower = memory.read(programCounter);
                programCounter = increment(programCounter);
                String target = beforeTarget(memory.read(programCounter) + lower);
                programCounter = increment(programCounter);
                String returnHigh = programCounter.substring(0, 2);
                String returnLow = programCounter.substring(2, 4);
                programCounter = target;
                stackPointer = decrement(stackPointer);
                memory.write(stackPointer, returnHigh);
                stackPointer = decrement(stackPointer);
                memory.write(stackPointer, returnLow);
                record("CPO", 5, 18);
            } else {
                record("CPO", 2, 9);
                programCounter = increment(programCounter);
                programCounter = increment(programCounter);
            }
        } else {
            record("ERROR", 0, 0);
            memory.reportError(4, outOfMemoryMessage("SP", stackPointer));
        }
    }

    /**
     * H is written at SP-1 and L at SP-2, the layout popH and xthl read.
     */
    public void pushH() {
        if (isValidAddress(stackPointer)) {
            stackPointer = decrement(stackPointer);
            memory.write(stackPointer, regH);
            stackPointer = decrement(stackPointer);
            memory.write(stackPointer, regL);
            record("PUSH H", 3, 12);
        } else {
            record("ERROR", 0, 0);
            memory.reportError(4, outOfMemoryMessage("SP", stackPointer));
        }
    }

    /**
     * ANI, XRI and ORI read one immediate byte after the opcode and combine it with A as their
     * register forms do, naming the byte in the trace.
     */
    public void aniImmediate() {
        programCounter = increment(programCounter);
        String value = memory.read(programCounter);
        accumulator = and(accumulator, value);
        record("ANI " + value, 2, 7);
    }

    public void returnIfParityEven() {
        if (isValidAddress(stackPointer)) {
            if (parity.equals("1")) {
                programCounter = memory.read(stackPointer);
                stackPointer = increment(stackPointer);
                programCounter = memory.read(stackPointer) + programCounter;
                programCounter = beforeTarget(programCounter);
                stackPointer = increment(stackPointer);
                record("RPE", 3, 12);
            } else {
                record("RPE", 1, 6);
            }
        } else {
            record("ERROR", 0, 0);
            memory.reportError(4, outOfMemoryMessage("SP", stackPointer));
        }
    }

    /**
     * HL must pass isValidAddress. HL 8050 gives PC 804F after beforeTarget, and record lands on
     * 8050.
     */
    public void pchl() {
        if (isValidAddress(regH + regL)) {
            programCounter = beforeTarget(regH + regL);
            record("PCHL", 1, 6);
        } else {
            record("ERROR", 0, 0);
            memory.reportError(3, outOfMemoryMessage("HL", regH + regL));
        }
    }

    public void jumpIfParityEven() {
        if (parity.equals("1")) {
            programCounter = increment(programCounter);
            String lower = memory.read(programCounter);
            programCounter = increment(programCounter);
            programCounter = memory.read(programCounter) + lower;
            programCounter = beforeTarget(programCounter);
            record("JPE", 3, 10);
        } else {
            record("JPE", 2, 7);
            programCounter = increment(programCounter);
            programCounter = increment(programCounter);
        }
    }

    /**
     * The old H and L are held in locals so the swap needs no memory: HL 1234 and DE 5678 become
     * HL 5678 and DE 1234.
     */
    public void xchg() {
        String h = regH, l = regL;
        regH = regD;
        regL = regE;
        regD = h;
        regE = l;
        record("XCHG", 1, 4);
    }

    public void callIfParityEven() {
        if (isValidAddress(stackPointer)) {
            if (parity.equals("1")) {
                programCounter = increment(programCounter);
                String lower = memory.read(programCounter);
                programCounter = increment(programCounter);
                String target = beforeTarget(memory.read(programCounter) + lower);
                programCounter = increment(programCounter);
                String returnHigh = programCounter.substring(0, 2);
                String returnLow = programCounter.substring(2, 4);
                programCounter = target;
                stackPointer = decrement(stackPointer);
                memory.write(stackPointer, returnHigh);
                stackPointer = decrement(stackPointer);
                memory.write(stackPointer, returnLow);
                record("CPE", 5, 18);
            } else {
                record("CPE", 2, 9);
                programCounter = increment(programCounter);
                programCounter = increment(programCounter);
            }
        } else {
            record("ERROR", 0, 0);
            memory.reportError(4, outOfMemoryMessage("SP", stackPointer));
        }
    }

    public void xriImmediate() {
        programCounter = increment(programCounter);
        String value = memory.read(programCounter);
        accumulator = xor(accumulator, value);
        record("XRI " + value, 2, 7);
    }

    /**
     * Positive means a sign flag of 0; otherwise this matches the other returns.
     */
    public void returnIfPositive() {
        if (isValidAddress(stackPointer)) {
            if (sign.equals("0")) {
                programCounter = memory.read(stackPointer);
                stackPointer = increment(stackPointer);
                programCounter = memory.read(stackPointer) + programCounter;
                programCounter = beforeTarget(programCounter);
                stackPointer = increment(stackPointer);
                record("RP", 3, 12);
            } else {
                record("RP", 1, 6);
            }
        } else {
            record("ERROR", 0, 0);
            memory.reportError(4, outOfMemoryMessage("SP", stackPointer));
        }
    }

    /**
     * The flag byte is read from SP and split into the static flags at once, and A comes from
     * SP+1. This reads the layout pushPsw writes, with the flags at the lower address and A above
     * them.
     */
    public void popPsw() {
        if (isValidAddress(stackPointer)) {
            flagsByte = memory.read(stackPointer);
            splitFlags(flagsByte);
            stackPointer = increment(stackPointer);
            accumulator = memory.read(stackPointer);
            stackPointer = increment(stackPointer);
            record("POP PSW", 3, 10);
        } else {
            record("ERROR", 0, 0);
            memory.reportError(4, outOfMemoryMessage("SP", stackPointer));
        }
    }

    public void jumpIfPositive() {
        if (sign.equals("0")) {
            programCounter = increment(programCounter);
            String lower = memory.read(programCounter);
            programCounter = increment(programCounter);
            programCounter = memory.read(programCounter) + lower;
            programCounter = beforeTarget(programCounter);
            record("JP", 3, 10);
        } else {
            record("JP", 2, 7);
            programCounter = increment(programCounter);
            programCounter = increment(programCounter);
        }
    }

    public void disableInterrupts() { record("DI", 1, 4); }

    public void callIfPositive() {
        if (isValidAddress(stackPointer)) {
            if (sign.equals("0")) {
                programCounter = increment(programCounter);
                String lower = memory.read(programCounter);
                programCounter = increment(programCounter);
                String target = beforeTarget(memory.read(programCounter) + lower);
                programCounter = increment(programCounter);
                String returnHigh = programCounter.substring(0, 2);
                String returnLow = programCounter.substring(2, 4);
                programCounter = target;
                stackPointer = decrement(stackPointer);
                memory.write(stackPointer, returnHigh);
                stackPointer = decrement(stackPointer);
                memory.write(stackPointer, returnLow);
                record("CP", 5, 18);
            } else {
                record("CP", 2, 9);
                programCounter = increment(programCounter);
                programCounter = increment(programCounter);
            }
        } else {
            record("ERROR", 0, 0);
            memory.reportError(4, outOfMemoryMessage("SP", stackPointer));
        }
    }

    /**
     * A is written at SP-1. getFlags then packs the current static flags into flagsByte, and that
     * byte goes to SP-2, so flagsByte also keeps the pushed value.
     */
    public void pushPsw() {
        if (isValidAddress(stackPointer)) {
            stackPointer = decrement(stackPointer);
            memory.write(stackPointer, accumulator);
            stackPointer = decrement(stackPointer);
            flagsByte = getFlags();
            memory.write(stackPointer, flagsByte);
            record("PUSH PSW", 3, 12);
        } else {
            record("ERROR", 0, 0);
            memory.reportError(4, outOfMemoryMessage("SP", stackPointer));
        }
    }

    public void oriImmediate() {
        programCounter = increment(programCounter);
        String value = memory.read(programCounter);
        accumulator = or(accumulator, value);
        record("ORI " + value, 2, 7);
    }

    public void returnIfMinus() {
        if (isValidAddress(stackPointer)) {
            if (sign.equals("1")) {
                programCounter = memory.read(stackPointer);
                stackPointer = increment(stackPointer);
                programCounter = memory.read(stackPointer) + programCounter;
                programCounter = beforeTarget(programCounter);
                stackPointer = increment(stackPointer);
                record("RM", 3, 12);
            } else {
                record("RM", 1, 6);
            }
        } else {
            record("ERROR", 0, 0);
            memory.reportError(4, outOfMemoryMessage("SP", stackPointer));
        }
    }

    /**
     * C wraps into B as with the other register pairs. As with INX D and INX H, no flags are
     * touched.
     */
    public void incrementBc() {
        // B is bumped only when the new C is 00, so when C steps from FF to 00, BC 12FF becomes
        // 1300.
        regC = incrementByte(regC);
        if (regC.equals("00")) {
            regB = incrementByte(regB);
        }
        record("INX B", 1, 6);
    }

    public void incrementB() {
        regB = incrementReg(regB, "B");
    }

    public void decrementB() {
        regB = decrementReg(regB, "B");
    }

    public void mviB() {
        regB = loadImmediate("B");
    }

    /**
     * Bit 7 moves to both carry and bit 0: A 81 gives carry 1 and A 03.
     */
    public void rotateLeft() {
        String binary = hexToBinary(accumulator);
        carry = String.valueOf(binary.charAt(0));
        String result = binary.substring(1, 8) + carry;
        accumulator = toHexByte(Integer.parseInt(result, 2));
        record("RLC", 1, 4);
    }

    public void addBc() {
        addToHl(regB + regC, "B");
    }

    /**
     * Reads A from the address in BC. On failure A is kept and code 1 is reported.
     */
    public void loadAFromBc() {
        if (isValidAddress(regB + regC)) {
            accumulator = memory.read(regB + regC);
            record("LDAX B", 2, 7);
        } else {
            record("ERROR", 0, 0);
            memory.reportError(1, outOfMemoryMessage("BC", regB + regC));
        }
    }

    /**
     * B drops only when the new C is FF, so when C steps from 00 to FF, BC 0100 becomes 00FF. No
     * flags are touched.
     */
    public void decrementBc() {
        regC = decrementByte(regC);
        if (regC.equals("FF")) {
            regB = decrementByte(regB);
        }
        record("DCX B", 1, 6);
    }

    public void incrementC() {
        regC = incrementReg(regC, "C");
    }

    public void decrementC() {
        regC = decrementReg(regC, "C");
    }

    public void mviC() {
        regC = loadImmediate("C");
    }

    /**
     * Bit 0 moves to both carry and bit 7: A 01 gives carry 1 and A 80.
     */
    public void rotateRight() {
        String binary = hexToBinary(accumulator);
        carry = String.valueOf(binary.charAt(7));
        String result = binary.substring(0, 7);
        accumulator = toHexByte(Integer.parseInt(carry + result, 2));
        record("RRC", 1, 4);
    }

    /**
     * E takes the first operand byte and D the second, so bytes 78 56 give DE 5678.
     */
    public void lxiD() {
        programCounter = increment(programCounter);
        regE = memory.read(programCounter);
        programCounter = increment(programCounter);
        regD = memory.read(programCounter);
        record("LXI D," + regD + regE, 3, 10);
    }

    /**
     * Writes A to the address in DE. On failure nothing is written and code 2 is reported.
     */
    public void storeAtDe() {
        if (isValidAddress(regD + regE)) {
            memory.write(regD + regE, accumulator);
            record("STAX D", 2, 7);
        } else {
            record("ERROR", 0, 0);
            memory.reportError(2, outOfMemoryMessage("DE", regD + regE));
        }
    }

    /**
     * E wraps into D just as L wraps into H in INX H: when E steps from FF to 00, D is bumped.
     */
    public void incrementDe() {
        String d = regD, e = regE;
        e = incrementByte(e);
        if (e.equals("00")) {
            d = incrementByte(d);
        }
        regD = d;
        regE = e;
        record("INX D", 1, 6);
    }

    public void incrementD() {
        regD = incrementReg(regD, "D");
    }

    public void decrementD() {
        regD = decrementReg(regD, "D");
    }

    public void mviD() {
        regD = loadImmediate("D");
    }

    /**
     * The old carry enters bit 0 and bit 7 becomes the new carry, so carry is saved before it is
     * overwritten. A 80 with carry 0 gives carry 1 and A 00.
     */
    public void rotateLeftThroughCarry() {
        String binary = hexToBinary(accumulator);
        String oldCarry = carry;
        carry = String.valueOf(binary.charAt(0));
        String result = binary.substring(1, 8) + oldCarry;
        accumulator = toHexByte(Integer.parseInt(result, 2));
        record("RAL", 1, 4);
    }

    public void addDe() {
        addToHl(regD + regE, "D");
    }

    public void loadAFromDe() {
        if (isValidAddress(regD + regE)) {
            accumulator = memory.read(regD + regE);
            record("LDAX D", 2, 7);
        } else {
            record("ERROR", 0, 0);
            memory.reportError(2, outOfMemoryMessage("DE", regD + regE));
        }
    }

    /**
     * D drops only when the new E is FF, so when E steps from 00 to FF, DE 1000 becomes 0FFF.
     */
    public void decrementDe() {
        String d = regD, e = regE;
        e = decrementByte(e);
        if (e.equals("FF")) {
            d = decrementByte(d);
        }
        regD = d;
        regE = e;
        record("DCX D", 1, 6);
    }

    /**
     * Every memory access and every stop goes through these callbacks. Addresses and values are
     * hex strings. reportError takes a code, which in this class is 0 for HLT and RST, 1 for BC, 2
     * for DE, 3 for HL, 4 for SP and 5 for direct addresses, plus a message.
     */
    public interface Memory {
        String read(String address);

        void write(String address, String value);

        void reportError(int executionCode, String description);
    }
}
