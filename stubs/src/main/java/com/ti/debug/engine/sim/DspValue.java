/* Part of the debug server stand-in: a typed value kept as its little-endian target bits. */
package com.ti.debug.engine.sim;

import com.ti.debug.engine.IDspValue;
import com.ti.debug.engine.IValue;

public class DspValue implements IDspValue, IValue {
    private final Type fType;
    private long fBits;

    public DspValue(Type type, long value) {
        fType = type;
        setValue(value);
    }

    static int sizeOf(Type t) {
        switch (t) {
        case CHAR: case UCHAR: case DATA8: case UDATA8: return 1;
        case SHORT: case USHORT: case DATA16: case UDATA16: return 2;
        case DATA24: case UDATA24: return 3;
        case DATA48: return 6;
        case DATA64: case UDATA64: case LONGLONG: case ULONGLONG: case DOUBLE: case IEEE_DOUBLE: case LDOUBLE: return 8;
        default: return 4;
        }
    }

    private boolean isFloat() {
        return fType == Type.FLOAT || fType == Type.IEEE_FLOAT || isDouble();
    }

    private boolean isDouble() {
        return fType == Type.DOUBLE || fType == Type.IEEE_DOUBLE || fType == Type.LDOUBLE;
    }

    private boolean isSigned() {
        return !fType.name().startsWith("U") && fType != Type.POINTER;
    }

    @Override
    public Type getType() {
        return fType;
    }

    @Override
    public int getSize() {
        return sizeOf(fType);
    }

    /** @return the value's bits, masked to its size */
    long getBits() {
        return fBits;
    }

    void setBits(long bits) {
        int shift = 64 - 8 * getSize();
        fBits = shift == 0 ? bits : bits << shift >>> shift;
    }

    @Override
    public void setValue(long value) {
        if (isDouble())
            fBits = Double.doubleToLongBits(value);
        else if (isFloat())
            fBits = Float.floatToIntBits(value) & 0xFFFFFFFFL;
        else
            setBits(value);
    }

    double toDouble() {
        if (isDouble())
            return Double.longBitsToDouble(fBits);
        if (isFloat())
            return Float.intBitsToFloat((int) fBits);
        return toLongLong();
    }

    @Override
    public long toLongLong() {
        if (isFloat())
            return (long) toDouble();
        int shift = 64 - 8 * getSize();
        return isSigned() ? fBits << shift >> shift : fBits;
    }

    @Override
    public int toLong() {
        return (int) toLongLong();
    }

    @Override
    public long toUnsignedInt() {
        return toLongLong() & 0xFFFFFFFFL;
    }

    @Override
    public Type bestMatchedUDataTypeType(int bitLength, short page) {
        int bits = Math.max(bitLength, 8 * Memory.addressableSize(page));
        return bits <= 8 ? Type.UDATA8 : bits <= 16 ? Type.UDATA16 : bits <= 24 ? Type.UDATA24
                : bits <= 32 ? Type.UDATA32 : Type.UDATA64;
    }

    @Override
    public IDspValue getDspValue() {
        return this;
    }

    @Override
    public String toString() {
        return isFloat() ? Double.toString(toDouble()) : Long.toString(toLongLong());
    }
}
