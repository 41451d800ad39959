/*
 * Part of the debug server stand-in: a core's sparse, byte-addressed, little-endian memory in two pages, its
 * registers as memory objects, and memory fill, save and load in the file types of the memory dialogs.
 */
package com.ti.debug.engine.sim;

import com.ti.debug.engine.IDspMemory;
import com.ti.debug.engine.IDspValue;
import com.ti.debug.engine.IMemoryAccess;
import com.ti.debug.engine.IRegister;
import com.ti.debug.engine.events.data.IMemoryAccessEventData;
import com.ti.debug.engine.events.data.IMemoryChangedEventData;
import com.ti.debug.engine.events.types.IObjectEventListener;
import com.ti.debug.engine.events.types.IStringEventListener;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class Memory implements IMemoryAccess {
    static final String[] PAGE_NAMES = { "Program", "Data" };
    private static final int BLOCK = 1024;
    static final int ADDRESS_BITS = 32;
    private static final long ADDRESS_MASK = 0xFFFFFFFFL;

    private final Core fCore;
    @SuppressWarnings("unchecked")
    private final Map<Long, byte[]>[] fPages = new Map[] { new HashMap<>(), new HashMap<>() };
    final EventSource<IMemoryChangedEventData> fChanged = new EventSource<>();

    Memory(Core core) {
        fCore = core;
    }

    /** All pages, and the register page, address single bytes. */
    static int addressableSize(int page) {
        return 1;
    }

    @Override
    public String[] getPageNames() {
        return PAGE_NAMES.clone();
    }

    @Override
    public int getAddressableSize(int page) {
        return addressableSize(page);
    }

    @Override
    public IDspValue createDspValue(IDspValue.Type type, long value) {
        return new DspValue(type, value);
    }

    @Override
    public IDspMemory createDspMemory(IRegister register) {
        return new DspMemory((Register) register, REGISTER_PAGE, 0, (register.getBitLength() + 7) / 8);
    }

    @Override
    public IDspMemory createDspMemory(int page, long address, int length) {
        return new DspMemory(null, page, address & ADDRESS_MASK, length);
    }

    private static Map<Long, byte[]> check(Map<Long, byte[]>[] pages, int page) {
        if (page < 0 || page >= pages.length)
            throw new IllegalArgumentException("Invalid memory page " + page);
        return pages[page];
    }

    @Override
    public byte[] readMemory(int page, long address, int length) {
        byte[] out = new byte[length];
        synchronized (fPages) {
            Map<Long, byte[]> blocks = check(fPages, page);
            for (int i = 0; i < length; i++) {
                long a = (address + i) & ADDRESS_MASK;
                byte[] b = blocks.get(a / BLOCK);
                out[i] = b == null ? 0 : b[(int) (a % BLOCK)];
            }
        }
        return out;
    }

    @Override
    public void writeMemory(int page, long address, byte[] data) {
        synchronized (fPages) {
            Map<Long, byte[]> blocks = check(fPages, page);
            for (int i = 0; i < data.length; i++) {
                long a = (address + i) & ADDRESS_MASK;
                blocks.computeIfAbsent(a / BLOCK, k -> new byte[BLOCK])[(int) (a % BLOCK)] = data[i];
            }
        }
        fireChanged(null, page, address & ADDRESS_MASK, data.length);
    }

    void fireChanged(IRegister reg, int page, long address, int length) {
        fChanged.fire(new IMemoryChangedEventData() {
            public IRegister getRegister() { return reg; }
            public int getPage() { return page; }
            public long getAddress() { return address; }
            public int getLength() { return length; }
        });
    }

    static byte[] toBytes(long bits, int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++)
            b[i] = (byte) (bits >>> (8 * i));
        return b;
    }

    static long fromBytes(byte[] b, int offset, int size) {
        long v = 0;
        for (int i = size - 1; i >= 0; i--)
            v = v << 8 | (b[offset + i] & 0xFF);
        return v;
    }

    @Override
    public void requestMemoryRead(IDspMemory memory, IObjectEventListener<IMemoryAccessEventData> listener) {
        fCore.fApp.request(() -> {
            boolean aborted = !fCore.isAlive();
            if (!aborted)
                ((DspMemory) memory).read();
            listener.onEvent(() -> aborted);
        });
    }

    @Override
    public void requestMemoryWrite(IDspMemory memory, IStringEventListener listener) {
        fCore.request(listener, () -> ((DspMemory) memory).write());
    }

    @Override
    public void requestMemoryFill(IDspValue address, int page, int size, IDspValue fillData,
            IStringEventListener listener) {
        fCore.request(listener, () -> {
            byte[] value = toBytes(((DspValue) fillData).getBits(), fillData.getSize());
            byte[] data = new byte[size];
            for (int i = 0; i < size; i++)
                data[i] = value[i % value.length];
            writeMemory(page, address.toLongLong(), data);
        });
    }

    private static int width(int format) {
        return format == IDspValue.SupportedType.LONG.ordinal() ? 8 : 4;
    }

    @Override
    public void requestMemorySaveData(IDspValue address, int page, int size, String path, int formatIndex,
            boolean append, IStringEventListener listener) {
        fCore.request(listener, () -> {
            int w = width(formatIndex);
            byte[] data = readMemory(page, address.toLongLong(), (size + w - 1) / w * w);
            StringBuilder sb = new StringBuilder(String.format("1651 %d %x %d %x%n", formatIndex + 1,
                    address.toLongLong() & ADDRESS_MASK, page, size));
            for (int i = 0; i < data.length; i += w) {
                long bits = fromBytes(data, i, w);
                float f = Float.intBitsToFloat((int) bits);
                if (formatIndex == IDspValue.SupportedType.INTEGER.ordinal())
                    sb.append((int) bits);
                else if (formatIndex == IDspValue.SupportedType.LONG.ordinal())
                    sb.append(bits);
                else if (formatIndex == IDspValue.SupportedType.FLOAT.ordinal() && !Float.isNaN(f))
                    sb.append(f);
                else
                    sb.append(String.format("0x%08X", bits));
                sb.append(System.lineSeparator());
            }
            try (OutputStream out = new FileOutputStream(path, append)) {
                out.write(sb.toString().getBytes(StandardCharsets.US_ASCII));
            }
        });
    }

    @Override
    public void requestMemoryLoad(IDspValue address, int page, int size, String path, IStringEventListener listener) {
        fCore.request(listener, () -> {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            int format = -1;
            long blockLeft = 0;
            for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.US_ASCII)) {
                String[] t = line.trim().split("\\s+");
                if (t[0].isEmpty())
                    continue;
                if (t[0].equals("1651") && t.length >= 5) {
                    format = Integer.parseInt(t[1]) - 1;
                    blockLeft = Long.parseLong(t[4], 16);
                    continue;
                }
                if (format < 0)
                    throw new IOException(path + " is not a TI data file");
                long bits = t[0].toLowerCase().startsWith("0x") ? Long.parseUnsignedLong(t[0].substring(2), 16)
                        : format == IDspValue.SupportedType.FLOAT.ordinal()
                                ? Float.floatToRawIntBits(Float.parseFloat(t[0])) : Long.parseLong(t[0]);
                byte[] b = toBytes(bits, width(format));
                int n = (int) Math.min(b.length, blockLeft);
                all.write(b, 0, n);
                blockLeft -= n;
            }
            byte[] data = all.toByteArray();
            if (size > 0 && size < data.length)
                data = java.util.Arrays.copyOf(data, size);
            writeMemory(page, address.toLongLong(), data);
        });
    }

    @Override
    public void requestMemoryLoadData(IDspValue address, int page, int size, String path,
            IStringEventListener listener) {
        requestMemoryLoad(address, page, size, path, listener);
    }

    private static byte[] swap(byte[] data, int typeSize) {
        for (int i = 0; typeSize > 1 && i < data.length; i += typeSize)
            for (int lo = i, hi = Math.min(i + typeSize, data.length) - 1; lo < hi; lo++, hi--) {
                byte b = data[lo];
                data[lo] = data[hi];
                data[hi] = b;
            }
        return data;
    }

    @Override
    public void requestMemorySaveRaw(IDspValue address, int page, int size, String path, int typeSize, boolean swap,
            IStringEventListener listener) {
        fCore.request(listener, () -> {
            byte[] data = readMemory(page, address.toLongLong(), size);
            Files.write(Paths.get(path), swap ? swap(data, typeSize) : data);
        });
    }

    @Override
    public void requestMemoryLoadRaw(IDspValue address, int page, String path, int typeSize, boolean swap,
            IStringEventListener listener) {
        fCore.request(listener, () -> {
            byte[] data = Files.readAllBytes(Paths.get(path));
            writeMemory(page, address.toLongLong(), swap ? swap(data, typeSize) : data);
        });
    }

    @Override
    public void requestMemorySaveCoff(String path, int page, long[] addresses, int[] sizes,
            IStringEventListener listener) {
        fCore.request(listener, () -> {
            ProgramFile file = new ProgramFile();
            for (int i = 0; i < addresses.length; i++)
                file.blocks.add(new ProgramFile.Block(page, addresses[i] & ADDRESS_MASK,
                        readMemory(page, addresses[i], sizes[i])));
            file.write(path, fCore.getISA());
        });
    }

    @Override
    public void requestMemorySaveBin(IDspValue address, int page, int size, String path,
            IStringEventListener listener) {
        fCore.request(listener, () -> Files.write(Paths.get(path), readMemory(page, address.toLongLong(), size)));
    }

    @Override
    public EventSource<IMemoryChangedEventData> onMemoryChanged() {
        return fChanged;
    }

    /** A buffer over a register or a memory range. */
    class DspMemory implements IDspMemory {
        final Register fRegister;
        final int fPage;
        final long fAddress;
        final byte[] fBuffer;
        boolean fRead;

        DspMemory(Register register, int page, long address, int length) {
            fRegister = register;
            fPage = page;
            fAddress = address;
            fBuffer = new byte[length];
        }

        void read() {
            byte[] b = fRegister != null ? toBytes(fCore.getRegisterValue(fRegister), fBuffer.length)
                    : readMemory(fPage, fAddress, fBuffer.length);
            System.arraycopy(b, 0, fBuffer, 0, b.length);
            fRead = true;
        }

        void write() {
            if (fRegister != null)
                fCore.setRegisterValue(fRegister, fromBytes(fBuffer, 0, fBuffer.length));
            else
                writeMemory(fPage, fAddress, fBuffer);
        }

        public IRegister getRegister() {
            return fRegister;
        }

        public int getPage() {
            return fPage;
        }

        public long getAddress() {
            return fAddress;
        }

        public int getLength() {
            return fBuffer.length;
        }

        public byte[] getBytes() {
            return fBuffer;
        }

        public int getDspValue(IDspValue value, int offset) {
            if (!fRead || offset < 0 || offset >= fBuffer.length)
                return -1;
            int n = Math.min(value.getSize(), fBuffer.length - offset);
            ((DspValue) value).setBits(fromBytes(fBuffer, offset, n));
            return 0;
        }

        public int setDspValue(IDspValue value, int offset) {
            if (offset < 0 || offset + value.getSize() > fBuffer.length)
                return -1;
            System.arraycopy(toBytes(((DspValue) value).getBits(), value.getSize()), 0, fBuffer, offset,
                    value.getSize());
            fRead = true;
            return 0;
        }
    }
}
