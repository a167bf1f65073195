/*
 * Does the emulator's hex-text arithmetic: conversion between hex, binary and padded hex, stepping
 * and adding addresses, and 8-bit add, subtract, AND, OR and XOR on two-digit hex bytes. The flags
 * live in five static strings, each "0" or "1" once set, shared by every instance. The byte add,
 * subtract, AND, OR and XOR set carry and half carry themselves, then call updateFlags for sign,
 * zero and parity. addWithCarry and subtractWithBorrow read the carry left by the previous
 * operation, and getFlags packs the current flags into one flag byte.
 */
package com.norbelix.emulator.memory;

import android.util.Log;

import com.norbelix.emulator.util.AnalyticsHelper;
import com.norbelix.emulator.util.MemoryLayout;

import java.util.Locale;

public class MemoryHelper extends MemoryLayout {
    static String carry;
    static String halfCarry;
    static String zero;
    static String sign;
    static String parity;

    /**
     * Parses base-16 text to an int. Empty text is logged and read as 0, while non-hex text makes
     * Integer.valueOf throw NumberFormatException.
     */
    public static int hexToInt(String hexData) {
        if(hexData.length() == 0) {
            AnalyticsHelper.logCrash("MemoryHelperUtility", Log.INFO, "hexDataToDecimal()", hexData);
            hexData = "0";
        }
        return Integer.valueOf(hexData, 16).intValue();
    }

    private String toHex(int number) {
        return Integer.toHexString(number).toUpperCase(Locale.getDefault());
    }

    /**
     * Pads the binary form with leading zeros up to 8 digits, so 0A gives 00001010. Values above
     * FF keep all their digits and are only logged.
     */
    public static String hexToBinary(String hexData) {
        int number = hexToInt(hexData);
        StringBuilder binaryData = new StringBuilder(Integer.toBinaryString(number));
        int length = binaryData.length();
        int i = 0;
        while(i < 8 - length) {
            binaryData.insert(0, "0");
            ++i;
        }
        if(binaryData.length() != 8) {
            AnalyticsHelper.logCrash("MemoryHelperUtility", Log.INFO, "hexToBinary8Bit()", hexData + "->" + binaryData);
        }
        return binaryData.toString();
    }

    private String formatHex(int number) {
        return this.toHex(number);
    }

    public static String increment(String baseAddress) {
        int decimalAddress = hexToInt(baseAddress);
        // Only the exact text 9FFF is held in place. The output is not zero-padded, so 00FF gives
        // 100.
        if(!baseAddress.equals("9FFF")) {
            decimalAddress++;
        }
        return Integer.toHexString(decimalAddress).toUpperCase(Locale.getDefault());
    }

    public static boolean isValidAddress(String address) {
        int decimalAddress = hexToInt(address);
        boolean valid = false;
        // Both bounds are inclusive; an address outside them is logged and reported false.
        if(decimalAddress >= MemoryLayout.RAM_START && decimalAddress <= MemoryLayout.RAM_END) {
            valid = true;
        }
        if(!valid) {
            AnalyticsHelper.logCrash("MemoryHelperUtility", Log.VERBOSE, "checkForValidAddress()", "Unknown Address:" + address);
        }
        return valid;
    }

    /**
     * The storage row _id of baseAddress: the count of addresses from RAM_START through it, both
     * ends included. RAM_START itself gives 1.
     */
    public static int rowId(String baseAddress) {
        int decimalAddress = hexToInt(baseAddress);
        int size = decimalAddress - MemoryLayout.RAM_START;
        return size + 1;
    }

    private String toHex16(int number) {
        String hexData = this.toHex(number);
        // Pads to four hex digits, so 1A gives 001A. Longer text, including the eight digits a
        // negative int yields, is logged and replaced by 0000.
        switch(hexData.length()) {
            case 1:
                hexData = "000" + hexData;
                break;
            case 2:
                hexData = "00" + hexData;
                break;
            case 3:
                hexData = "0" + hexData;
                break;
            case 4:
                break;
            default:
                AnalyticsHelper.logCrash("MemoryHelperUtility", Log.INFO, "decimalToHex16Bit()", "Unknown Number:" + number);
                hexData = "0000";
                break;
        }
        return hexData;
    }

    String add(String oldAddress, String increment) {
        int oldAddressDecimal = MemoryHelper.hexToInt(oldAddress);
        int incrementDecimal = MemoryHelper.hexToInt(increment);
        int newAddress = oldAddressDecimal + incrementDecimal;
        // Subtracting one and then ADDRESS_MASK removes ADDRESS_MASK + 1 in all, so a sum of
        // ADDRESS_MASK + 5 becomes 4 with carry 1. Only carry changes here.
        if(newAddress > MemoryLayout.ADDRESS_MASK) {
            // set carry flag to 1
            carry = "1";
            newAddress--;
            newAddress -= MemoryLayout.ADDRESS_MASK;
        }
        else {
            carry = "0";
        }
        return this.toHex16(newAddress);
    }

    String toHexByte(int number) {
        String hexByte = this.toHex(number);
        if(hexByte.length() == 1) {
            hexByte = "0" + hexByte;
        }
        return hexByte;
    }

    String addBytes(String value, String operand) {
        // Works nibble by nibble on the first two characters of each string, so both must hold at
        // least two hex digits.
        int highData = Integer.parseInt(String.valueOf(value.charAt(0)), 16);
        int lowData = Integer.parseInt(String.valueOf(value.charAt(1)), 16);
        int byteHigh = Integer.parseInt(String.valueOf(operand.charAt(0)), 16);
        int byteLow = Integer.parseInt(String.valueOf(operand.charAt(1)), 16);
        lowData += byteLow;
        highData += byteHigh;
        MemoryHelper.carry = "0";
        MemoryHelper.halfCarry = "0";
        // A low nibble over 15 wraps and carries into the high nibble, setting half carry. For 3A
        // plus 28 the low nibble is 18, giving 2 and a carry, and the high nibble is 3+2+1 = 6,
        // for a result of 62. Both nibbles end at 0 to 15, so the result is always two digits.
        if(lowData > 15) {
            lowData -= 16;
            highData++;
            MemoryHelper.halfCarry = "1";
        }
        if(highData > 15) {
            highData -= 16;
            MemoryHelper.carry = "1";
        }
        String newValue = this.formatHex(highData) + this.formatHex(lowData);
        this.updateFlags(newValue);
        return newValue;
    }

    String subtractBytes(String value, String operand) {
        int highData = Integer.parseInt(String.valueOf(value.charAt(0)), 16);
        int lowData = Integer.parseInt(String.valueOf(value.charAt(1)), 16);
        int byteHigh = Integer.parseInt(String.valueOf(operand.charAt(0)), 16);
        int byteLow = Integer.parseInt(String.valueOf(operand.charAt(1)), 16);
        lowData -= byteLow;
        highData -= byteHigh;
        MemoryHelper.carry = "0";
        MemoryHelper.halfCarry = "0";
        // A negative low nibble borrows from the high nibble and sets half carry, so 30 minus 01
        // gives 2F. A negative high nibble wraps and sets carry as the borrow.
        if(lowData < 0) {
            lowData += 16;
            highData--;
            MemoryHelper.halfCarry = "1";
        }
        if(highData < 0) {
            highData += 16;
            MemoryHelper.carry = "1";
        }
        String newValue = this.formatHex(highData) + this.formatHex(lowData);
        this.updateFlags(newValue);
        return newValue;
    }

    /**
     * ADC and ACI: carry is added first, as a byte 00 or 01, and operand second. The second
     * addBytes resets carry, so a carry out of the first step is set again: with carry 1, FF plus
     * 00 gives 00 with carry.
     */
    String addWithCarry(String value, String operand) {
        String sum = this.addBytes(value, "0" + MemoryHelper.carry);
        String firstCarry = MemoryHelper.carry;
        // Half carry, sign, zero and parity reflect this second step only.
        sum = this.addBytes(sum, operand);
        if(firstCarry.equals("1")) {
            MemoryHelper.carry = "1";
        }
        return sum;
    }

    /**
     * SBB and SBI: carry is subtracted first and operand second. A borrow from either step sets
     * carry; for example, with carry 1, 00 minus 00 gives FF with carry.
     */
    String subtractWithBorrow(String value, String operand) {
        String difference = this.subtractBytes(value, "0" + MemoryHelper.carry);
        String firstBorrow = MemoryHelper.carry;
        // Half carry, sign, zero and parity come from subtracting the operand alone.
        difference = this.subtractBytes(difference, operand);
        if(firstBorrow.equals("1")) {
            MemoryHelper.carry = "1";
        }
        return difference;
    }

    String decrement(String baseAddress) {
        int decimalAddress = MemoryHelper.hexToInt(baseAddress);
        // Only the exact text 8000 is held in place. The result is not zero-padded, so 0100 gives
        // FF.
        if(!baseAddress.equals("8000")) {
            decimalAddress--;
        }
        return Integer.toHexString(decimalAddress).toUpperCase(Locale.getDefault());
    }

    String and(String oldData, String newData) {
        String oldDataBinary = MemoryHelper.hexToBinary(oldData);
        String newDataBinary = MemoryHelper.hexToBinary(newData);
        StringBuilder andResult = new StringBuilder();
        int i = 0;
        while(i < oldDataBinary.length()) {
            // 49 is the code of '1'.
            andResult.append(oldDataBinary.charAt(i) == 49 && newDataBinary.charAt(i) == 49 ? "1" : "0");
            ++i;
        }
        // set carry flag
        MemoryHelper.carry = "0";
        // set half carry to 1
        MemoryHelper.halfCarry = "1";
        // toHexByte keeps the result at two digits, which the 00 text check in updateFlags needs.
        // For example, 0F AND F0 gives 00 with zero and parity both 1.
        String hexByte = this.toHexByte(Integer.parseInt(andResult.toString(), 2));
        this.updateFlags(hexByte);
        return hexByte;
    }

    String getFlags() {
        // Packs the flags high bit first: sign, zero, 0, half carry, 0, parity, 0, carry. With
        // sign, half carry and parity at 1 this is 10010100, returned as 94.
        String data = MemoryHelper.sign + MemoryHelper.zero + "0" + MemoryHelper.halfCarry + "0" + MemoryHelper.parity + "0" + MemoryHelper.carry;
        return this.toHexByte(Integer.parseInt(data, 2));
    }

    String incrementByte(String oldData) {
        String high = String.valueOf(oldData.charAt(0));
        String low = String.valueOf(oldData.charAt(1));
        int highValue = Integer.parseInt(high, 16);
        int lowValue = Integer.parseInt(low, 16);
        String newLow;

        // handle wrap-around of the low nibble
        if(high.equals("F") && low.equals("F")) {
            high = "0";
            newLow = "0";
        }
        else {
            if(!high.equals("F") && low.equals("F")) {
                newLow = "0";
                high = this.formatHex(highValue+1);
            }
            else {
                newLow = this.formatHex(lowValue+1);
            }
        }
        return high + newLow;
    }

    String xor(String oldData, String newData) {
        String oldDataBinary = MemoryHelper.hexToBinary(oldData);
        String newDataBinary = MemoryHelper.hexToBinary(newData);
        StringBuilder xorResult = new StringBuilder();
        int i = 0;
        while(i < oldDataBinary.length()) {
            xorResult.append(oldDataBinary.charAt(i) == newDataBinary.charAt(i) ? "0" : "1");
            ++i;
        }
        // set carry flag
        MemoryHelper.carry = "0";
        // set half carry to 0
        MemoryHelper.halfCarry = "0";
        // For example, 5A XOR 5A gives 00, with zero 1 and parity 1 since no bit is set.
        String hexByte = this.toHexByte(Integer.parseInt(xorResult.toString(), 2));
        this.updateFlags(hexByte);
        return hexByte;
    }

    String decrementByte(String oldData) {
        String high = String.valueOf(oldData.charAt(0));
        String low = String.valueOf(oldData.charAt(1));
        int highValue = MemoryHelper.hexToInt(high);
        int lowValue = MemoryHelper.hexToInt(low);
        String newLow;

        // handle wrap-around of the low nibble
        if(high.equals("0") && low.equals("0")) {
            newLow = "F";
            high = "F";
        }
        else {
            if(!high.equals("0") && low.equals("0")) {
                newLow = "F";
                high = formatHex(highValue-1);
            }
            else {
                newLow = formatHex(lowValue-1);
            }
        }
        return high + newLow;
    }

    String or(String oldData, String newData) {
        String oldDataBinary = MemoryHelper.hexToBinary(oldData);
        String newDataBinary = MemoryHelper.hexToBinary(newData);
        StringBuilder orResult = new StringBuilder();
        int i = 0;
        while(i < oldDataBinary.length()) {
            orResult.append(oldDataBinary.charAt(i) == 49 || newDataBinary.charAt(i) == 49 ? "1" : "0");
            ++i;
        }
        // set carry flag
        MemoryHelper.carry = "0";
        // set half carry to 0
        MemoryHelper.halfCarry = "0";
        // For example, 0F OR F0 gives FF, with sign 1 and parity 1 for eight set bits.
        String hexByte = this.toHexByte(Integer.parseInt(orResult.toString(), 2));
        this.updateFlags(hexByte);
        return hexByte;
    }

    void updateFlagsLow(String hexData) {
        updateFlags(hexData);
        // Half carry is 1 when the second digit is 0, which covers 00 too, so 40 gives 1 and 41
        // gives 0. updateFlags leaves half carry alone, so calling it first does not overwrite
        // this.
        halfCarry = (!hexData.equals("00") && hexData.charAt(1) != '0') ? "0" : "1";
    }

    void updateFlagsHigh(String hexData) {
        updateFlags(hexData);
        // Half carry is 1 when the second digit is F, so 3F gives 1 and 3E gives 0.
        halfCarry = (!hexData.equals("FF") && hexData.charAt(1) != 'F') ? "0" : "1";
    }

    void updateFlags(String hexData) {
        String hexByteBinary = MemoryHelper.hexToBinary(hexData);
        sign = (hexByteBinary.charAt(0) == '1') ? "1" : "0";
        // Zero is a text match on 00, so a one-digit 0 would not set it.
        zero = hexData.equals("00") ? "1" : "0";
        int parityCounter = 0;
		int i = 0;
        while(i < hexByteBinary.length()) {
            if(hexByteBinary.charAt(i) == '1') {
                parityCounter++;
            }
            ++i;
        }
        // Parity is 1 for an even count of set bits; 07 has three, so parity is 0.
        parity = parityCounter % 2 == 0 ? "1" : "0";
    }
}
