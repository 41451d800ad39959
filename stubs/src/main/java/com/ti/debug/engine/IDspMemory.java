/* Stand-in for the debug server's memory object: a buffer over a register or a memory range. */
package com.ti.debug.engine;

public interface IDspMemory {
    /** @return the register, or null for a memory range */
    IRegister getRegister();

    int getPage();

    long getAddress();

    /** @return the buffer length in bytes */
    int getLength();

    /** @return the buffer (read fills it, write sends it) */
    byte[] getBytes();

    /** Copies the buffer at the byte offset into the value. @return 0, or -1 if the buffer is too short or unread */
    int getDspValue(IDspValue value, int offset);

    /** Copies the value into the buffer at the byte offset. @return 0, or -1 if the buffer is too short */
    int setDspValue(IDspValue value, int offset);
}
