/*
 * Part of the debug server stand-in: reads and writes program files (*.out). The format is plain text, one record
 * per line; '#' or ';' starts a comment; numbers are decimal or 0x hex:
 *
 *   isa <ISA>                               the ISA the program was built for (optional)
 *   entry <address>                         entry point (optional; default: the lowest program address)
 *   bytes <page> <address> <hex byte>...    bytes at consecutive addresses of page 0 (program) or 1 (data)
 *   symbol <name> <address> code|data       a function (program page) or a variable (data page)
 *   line <file> <line> <address>            line table: the first address of a source line
 *
 * A file whose first record starts with ':' is read as Intel HEX (records 00, 01, 02, 04 and 05) into page 0.
 * Example:
 *   isa TMS320C28XX
 *   bytes 0 0x100 01 00 05 00  01 01 03 00  02 00 01 00  08 00 00 00
 *   symbol main 0x100 code
 *   symbol counter 0x200 data
 *   line main.c 3 0x100
 */
package com.ti.debug.engine.sim;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class ProgramFile {
    static class Block {
        final int page;
        final long address;
        final byte[] bytes;

        Block(int page, long address, byte[] bytes) {
            this.page = page;
            this.address = address;
            this.bytes = bytes;
        }
    }

    static class Symbol {
        final String name;
        final long address;
        final boolean code;

        Symbol(String name, long address, boolean code) {
            this.name = name;
            this.address = address;
            this.code = code;
        }
    }

    static class Line {
        final String file;
        final int line;
        final long address;

        Line(String file, int line, long address) {
            this.file = file;
            this.line = line;
            this.address = address;
        }
    }

    final List<Block> blocks = new ArrayList<>();
    final List<Symbol> symbols = new ArrayList<>();
    final List<Line> lines = new ArrayList<>();
    String isa;
    Long entry;

    static ProgramFile read(String path) throws IOException {
        List<String> text = Files.readAllLines(Paths.get(path), StandardCharsets.ISO_8859_1);
        ProgramFile f = new ProgramFile();
        boolean hex = text.stream().map(String::trim).filter(s -> !s.isEmpty()).findFirst().orElse("").startsWith(":");
        for (int n = 0; n < text.size(); n++) {
            String s = text.get(n).replaceFirst("[#;].*", "").trim();
            if (s.isEmpty())
                continue;
            try {
                if (hex)
                    f.hexRecord(s);
                else
                    f.record(s.split("\\s+"));
            } catch (RuntimeException e) {
                throw new IOException(path + ", line " + (n + 1) + ": "
                        + (e.getMessage() == null ? "bad record" : e.getMessage()));
            }
        }
        if (f.blocks.isEmpty() && f.symbols.isEmpty())
            throw new IOException(path + " holds no program records");
        if (f.entry == null)
            f.blocks.stream().filter(b -> b.page == 0).mapToLong(b -> b.address).min().ifPresent(a -> f.entry = a);
        return f;
    }

    private void record(String[] t) {
        switch (t[0]) {
        case "isa":
            isa = t[1];
            break;
        case "entry":
            entry = Long.decode(t[1]);
            break;
        case "bytes":
            byte[] b = new byte[t.length - 3];
            for (int i = 0; i < b.length; i++)
                b[i] = (byte) Integer.parseInt(t[i + 3], 16);
            int page = Integer.parseInt(t[1]);
            if (page < 0 || page >= Memory.PAGE_NAMES.length)
                throw new IllegalArgumentException("invalid page " + page);
            blocks.add(new Block(page, Long.decode(t[2]), b));
            break;
        case "symbol":
            if (!t[3].equals("code") && !t[3].equals("data"))
                throw new IllegalArgumentException("symbol kind must be code or data");
            symbols.add(new Symbol(t[1], Long.decode(t[2]), t[3].equals("code")));
            break;
        case "line":
            lines.add(new Line(t[1], Integer.parseInt(t[2]), Long.decode(t[3])));
            break;
        default:
            throw new IllegalArgumentException("unknown record '" + t[0] + "'");
        }
    }

    private long hexBase;

    private void hexRecord(String s) {
        byte[] r = new byte[(s.length() - 1) / 2];
        int sum = 0;
        for (int i = 0; i < r.length; i++)
            sum += r[i] = (byte) Integer.parseInt(s.substring(1 + 2 * i, 3 + 2 * i), 16);
        int len = r[0] & 0xFF;
        if (r.length != len + 5 || (sum & 0xFF) != 0)
            throw new IllegalArgumentException("bad Intel HEX record length or checksum");
        switch (r[3]) {
        case 0:
            long address = hexBase + ((r[1] & 0xFF) << 8 | (r[2] & 0xFF));
            byte[] b = new byte[len];
            System.arraycopy(r, 4, b, 0, len);
            blocks.add(new Block(0, address, b));
            break;
        case 2:
            hexBase = ((r[4] & 0xFF) << 8 | (r[5] & 0xFF)) << 4;
            break;
        case 4:
            hexBase = (long) ((r[4] & 0xFF) << 8 | (r[5] & 0xFF)) << 16;
            break;
        case 5:
            entry = Memory.fromBytes(new byte[] { r[7], r[6], r[5], r[4] }, 0, 4);
            break;
        default:
            break;
        }
    }

    /** Writes the records of this file, 16 bytes per bytes record. */
    void write(String path, String isaName) throws IOException {
        try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(Paths.get(path), StandardCharsets.ISO_8859_1))) {
            out.println("isa " + isaName);
            for (Block b : blocks)
                for (int i = 0; i < b.bytes.length; i += 16) {
                    StringBuilder sb = new StringBuilder(String.format("bytes %d 0x%08X", b.page, b.address + i));
                    for (int j = i; j < Math.min(i + 16, b.bytes.length); j++)
                        sb.append(String.format(" %02X", b.bytes[j]));
                    out.println(sb);
                }
            for (Symbol s : symbols)
                out.printf("symbol %s 0x%08X %s%n", s.name, s.address, s.code ? "code" : "data");
        }
    }
}
