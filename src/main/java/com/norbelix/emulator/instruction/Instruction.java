/*
 * Immutable value holding an instruction's text, opcode and cycle count; AppUtils converts lists
 * of these to and from JSON with Gson, which uses the field names as keys.
 */
package com.norbelix.emulator.instruction;

public final class Instruction {
  private final String instruction;
  private final int opcode;
  private final int cycles;

  public Instruction(String instruction, int opcode, int cycles) {
    this.instruction = instruction;
    this.opcode = opcode;
    this.cycles = cycles;
  }

  public final String getInstruction() {
    return instruction;
  }

  public final int getOpcode() {
    return opcode;
  }

  public final int getCycles() {
    return cycles;
  }
}
