/*
 * Part of the debug server stand-in: the simulated cores' instruction set. Every instruction is 4 bytes, opcode
 * first, fields little endian: NOP; MOV Rd,#imm16; ADD/SUB/MPY Rd,Rs (ST0 flags Z=bit 0, N=bit 1, C=bit 2);
 * B addr24; SETC bit / CLRC bit (bits of ST1); HALT. Other words are ".word" and halt the core when executed.
 */
package com.ti.debug.engine.sim;

import com.ti.debug.engine.ITargetLocation;

import java.util.Locale;

final class Isa {
    static final int PC = 0, SP = 1, ST0 = 2, ST1 = 3, R0 = 4;
    private static final String[] OPS = { "NOP", "MOV", "ADD", "SUB", "MPY", "B", "SETC", "CLRC", "HALT" };

    private Isa() {
    }

    /** @return the instruction text, or null for a word that is no instruction */
    static String decode(byte[] w) {
        int op = w[0] & 0xFF, b1 = w[1] & 0xFF, b2 = w[2] & 0xFF, b3 = w[3] & 0xFF;
        switch (op) {
        case 0: case 8:
            return (b1 | b2 | b3) == 0 ? OPS[op] : null;
        case 1:
            return b1 < 8 ? String.format("MOV R%d, #0x%X", b1, b2 | b3 << 8) : null;
        case 2: case 3: case 4:
            return b1 < 8 && b2 < 8 && b3 == 0 ? String.format("%s R%d, R%d", OPS[op], b1, b2) : null;
        case 5:
            return String.format("B 0x%06X", b1 | b2 << 8 | b3 << 16);
        case 6: case 7:
            return b1 < 16 && (b2 | b3) == 0 ? OPS[op] + " " + b1 : null;
        default:
            return null;
        }
    }

    /** @return the 4 bytes of the instruction; symbols may stand for numbers */
    static byte[] assemble(String text, Symbols symbols) {
        String[] parts = text.trim().split("\\s+", 2);
        String m = parts[0].toUpperCase(Locale.ROOT);
        String[] ops = parts.length > 1 ? parts[1].split("\\s*,\\s*") : new String[0];
        int op = java.util.Arrays.asList(OPS).indexOf(m);
        int[] n = { 0, 0, 0 };
        int want = op == 0 || op == 8 ? 0 : op == 1 || (op >= 2 && op <= 4) ? 2 : 1;
        if (op < 0)
            throw new IllegalArgumentException("Unknown instruction '" + parts[0] + "'");
        if (ops.length != want)
            throw new IllegalArgumentException(m + " takes " + want + " operand(s)");
        if (op == 1) {
            n[0] = reg(ops[0]);
            if (!ops[1].startsWith("#"))
                throw new IllegalArgumentException("MOV needs an immediate operand (#value)");
            long v = number(ops[1].substring(1), symbols, 0xFFFF);
            n[1] = (int) v & 0xFF;
            n[2] = (int) v >> 8;
        } else if (op >= 2 && op <= 4) {
            n[0] = reg(ops[0]);
            n[1] = reg(ops[1]);
        } else if (op == 5) {
            long v = number(ops[0], symbols, 0xFFFFFF);
            n = new int[] { (int) v & 0xFF, (int) v >> 8 & 0xFF, (int) v >> 16 };
        } else if (op == 6 || op == 7) {
            n[0] = (int) number(ops[0], symbols, 15);
        }
        return new byte[] { (byte) op, (byte) n[0], (byte) n[1], (byte) n[2] };
    }

    private static int reg(String s) {
        if (!s.toUpperCase(Locale.ROOT).matches("R[0-7]"))
            throw new IllegalArgumentException("'" + s + "' is not a register R0..R7");
        return s.charAt(1) - '0';
    }

    private static long number(String s, Symbols symbols, long max) {
        long v;
        try {
            v = Long.decode(s);
        } catch (NumberFormatException e) {
            ITargetLocation l = symbols.getSymbol(s);
            if (l == null)
                throw new IllegalArgumentException("'" + s + "' is neither a number nor a symbol");
            v = l.getAddress();
        }
        if (v < 0 || v > max)
            throw new IllegalArgumentException(String.format("%s is out of range (0..0x%X)", s, max));
        return v;
    }

    /**
     * Executes the instruction at PC on the registers.
     * @return the cycles taken, -1 after a HALT, or 0 for a word that is no instruction (PC stays)
     */
    static int execute(long[] r, byte[] w) {
        String text = decode(w);
        int op = w[0] & 0xFF, d = R0 + (w[1] & 7), s = R0 + (w[2] & 7);
        if (text == null)
            return 0;
        r[PC] = (r[PC] + 4) & 0xFFFFFFFFL;
        switch (op) {
        case 8:
            return -1;
        case 1:
            setFlags(r, d, (w[2] & 0xFF | (w[3] & 0xFF) << 8), false);
            return 1;
        case 2:
            setFlags(r, d, r[d] + r[s], r[d] + r[s] > 0xFFFFFFFFL);
            return 1;
        case 3:
            setFlags(r, d, r[d] - r[s], r[s] > r[d]);
            return 1;
        case 4:
            setFlags(r, d, r[d] * r[s], false);
            return 2;
        case 5:
            r[PC] = Memory.fromBytes(w, 1, 3);
            return 2;
        case 6:
            r[ST1] |= 1L << w[1];
            return 1;
        case 7:
            r[ST1] &= ~(1L << w[1]);
            return 1;
        default:
            return 1;
        }
    }

    private static void setFlags(long[] r, int d, long value, boolean carry) {
        r[d] = value & 0xFFFFFFFFL;
        r[ST0] = (r[ST0] & ~7L) | (r[d] == 0 ? 1 : 0) | ((r[d] >>> 31) << 1) | (carry ? 4 : 0);
    }
}
