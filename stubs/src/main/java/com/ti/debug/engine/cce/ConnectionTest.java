/*
 * Stand-in for the debug server's connection test program. Runs as its own process (plain Java, no framework):
 * args are the *.ccxml path, the connection index and the diagnostic command. It prints what it finds in the file
 * line by line and exits with 0 when the connection passes, 1 when it fails and 2 when the file is unusable.
 */
package com.ti.debug.engine.cce;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class ConnectionTest {
    private ConnectionTest() {
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && ((Element) n).getTagName().equals(tag))
                list.add((Element) n);
        return list;
    }

    public static void main(String[] args) {
        System.out.println("Checking target configuration " + new File(args[0]).getName());
        System.out.println("Diagnostic command: " + args[2]);
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(args[0]))
                    .getDocumentElement();
        } catch (Exception e) {
            System.out.println("FAILED: cannot read the file: " + e.getMessage());
            System.exit(2);
            return;
        }
        List<Element> connections = new ArrayList<>();
        for (Element config : children(root, "configuration"))
            connections.addAll(children(config, "connection"));
        int index = Integer.parseInt(args[1]);
        if (index >= connections.size()) {
            System.out.println("FAILED: the file has " + connections.size() + " connection(s), none numbered " + index);
            System.exit(2);
        }
        Element conn = connections.get(index);
        String type = conn.getAttribute("type");
        System.out.println("Connection: " + conn.getAttribute("name") + " (type " + type + ")");
        for (Element p : children(conn, "property"))
            System.out.println("  Property " + p.getAttribute("name") + " = " + p.getAttribute("value"));
        int cpus = 0;
        for (Element board : children(conn, "board")) {
            System.out.println("Board: " + board.getAttribute("name") + ", device " + board.getAttribute("device"));
            for (Element cpu : children(board, "cpu")) {
                cpus++;
                System.out.println("  CPU " + cpu.getAttribute("name") + ": ISA " + cpu.getAttribute("isa") + ", type "
                        + cpu.getAttribute("type"));
                if (cpu.getAttribute("isa").isEmpty())
                    System.err.println("  WARNING: CPU " + cpu.getAttribute("name") + " has no ISA");
            }
        }
        System.out.println("Scan path: " + cpus + " CPU(s) expected in the chain");
        // In this stub, any connection whose type is not simulator fails here without any probe
        // being contacted, and a simulator connection passes at 652 without any scan path being
        // tested; the real connection test drives the debug probe to check the scan path.
        if (cpus == 0 || !"simulator".equalsIgnoreCase(type)) {
            System.out.println(cpus == 0 ? "FAILED: the connection has no CPU"
                    : "FAILED: no debug probe answered on " + conn.getAttribute("name")
                            + "; the scan path cannot be tested");
            System.exit(1);
        }
        System.out.println("The scan path integrity test passed: " + cpus + " of " + cpus + " CPU(s) answered");
        System.out.println("PASSED");
    }
}
