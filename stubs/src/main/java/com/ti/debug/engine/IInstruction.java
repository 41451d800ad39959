/* Stand-in for the debug server's disassembled instruction. */
package com.ti.debug.engine;

public interface IInstruction {
    long getAddress();

    byte[] getBytes();

    String getText();
}
