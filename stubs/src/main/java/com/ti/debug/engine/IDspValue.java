/* Stand-in for the debug server's typed target value. */
package com.ti.debug.engine;

public interface IDspValue {

    /** Target value types; their size is given by {@link IDspValue#getSize()}. */
    enum Type {
        CHAR, UCHAR, SHORT, USHORT, ENUM, INT, UINT, LONG, ULONG, POINTER, DATA8, DATA16, DATA24, DATA32, DATA48,
        DATA64, UDATA8, UDATA16, UDATA24, UDATA32, UDATA64, LONGLONG, ULONGLONG, FLOAT, IEEE_FLOAT, DOUBLE,
        IEEE_DOUBLE, LDOUBLE
    }

    /** Value formats of a TI data file; the ordinal is the format index of requestMemorySaveData. */
    enum SupportedType {
        HEX, INTEGER, LONG, FLOAT
    }

    Type getType();

    /** @return the size in bytes */
    int getSize();

    long toLongLong();

    /** @return the value as a 32-bit signed integer */
    int toLong();

    /** @return the low 32 bits, unsigned */
    long toUnsignedInt();

    void setValue(long value);

    /** @return the smallest unsigned DATA type holding bitLength bits on the page */
    Type bestMatchedUDataTypeType(int bitLength, short page);
}
