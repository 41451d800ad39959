/* Stand-in for the target configuration database: the component tree of a *.ccxml file, read from and written to its plain XML form. */
package com.ti.ccstudio.system.setup;

import com.ti.ccstudio.system.setup.internal.ConfigElementType;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

/**
 * File format:
 * configurations / configuration[name] / connection[name,type] with property[name,value] and
 * board[name,device] children, each board with cpu[name,isa,type] children.
 */
class SetupComponent implements ISystemSetupComponent {
    private static final String ROOT = "configurations", CONFIGURATION = "configuration", PROPERTY = "property"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    final ConfigElementType type;
    final SetupComponent parent;
    final Map<String, String> attributes = new LinkedHashMap<String, String>();
    final Map<String, String> properties = new LinkedHashMap<String, String>();
    private final ArrayList<ISystemSetupComponent> children = new ArrayList<ISystemSetupComponent>();

    private SetupComponent(ConfigElementType type, SetupComponent parent) {
        this.type = type;
        this.parent = parent;
        if (parent != null)
            parent.children.add(this);
    }

    static SetupComponent read(InputStream in, String fileName) throws HardwareDbException {
        Element root;
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            root = builder.parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new HardwareDbException("Cannot read target configuration " + fileName + ": " + e.getMessage(), e);
        }
        if (!ROOT.equals(root.getTagName()))
            throw new HardwareDbException(fileName + " is not a target configuration file (no <" + ROOT + "> root)", null);
        SetupComponent system = new SetupComponent(ConfigElementType.SYSTEM, null);
        for (Element config : elements(root, CONFIGURATION)) {
            system.attributes.putIfAbsent("name", config.getAttribute("name")); //$NON-NLS-1$ //$NON-NLS-2$
            for (Element conn : elements(config, ConfigElementType.CONNECTION.tag())) {
                SetupComponent c = new SetupComponent(ConfigElementType.CONNECTION, system).with(conn);
                for (Element prop : elements(conn, PROPERTY))
                    c.properties.put(prop.getAttribute("name"), prop.getAttribute("value")); //$NON-NLS-1$ //$NON-NLS-2$
                for (Element board : elements(conn, ConfigElementType.BOARD.tag())) {
                    SetupComponent b = new SetupComponent(ConfigElementType.BOARD, c).with(board);
                    for (Element cpu : elements(board, ConfigElementType.CPU.tag()))
                        new SetupComponent(ConfigElementType.CPU, b).with(cpu);
                }
            }
        }
        return system;
    }

    /** Writes a file with one configuration holding the connection (with its properties) and the board (with its CPUs). */
    static void write(String fileName, SetupComponent connection, SetupComponent board) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element config = (Element)doc.appendChild(doc.createElement(ROOT)).appendChild(doc.createElement(CONFIGURATION));
        config.setAttribute("name", new File(fileName).getName().replaceFirst("\\.ccxml$", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        Element conn = connection.toElement(doc, config);
        for (Map.Entry<String, String> p : connection.properties.entrySet()) {
            Element prop = (Element)conn.appendChild(doc.createElement(PROPERTY));
            prop.setAttribute("name", p.getKey()); //$NON-NLS-1$
            prop.setAttribute("value", p.getValue()); //$NON-NLS-1$
        }
        Element b = board.toElement(doc, conn);
        for (ISystemSetupComponent cpu : board.children)
            ((SetupComponent)cpu).toElement(doc, b);
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
        t.transform(new DOMSource(doc), new StreamResult(new File(fileName)));
    }

    private SetupComponent with(Element e) {
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++)
            attributes.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        return this;
    }

    private Element toElement(Document doc, Element parentElement) {
        Element e = (Element)parentElement.appendChild(doc.createElement(type.tag()));
        for (Map.Entry<String, String> a : attributes.entrySet())
            e.setAttribute(a.getKey(), a.getValue());
        return e;
    }

    private static ArrayList<Element> elements(Element parent, String tag) {
        ArrayList<Element> list = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && tag.equals(((Element)n).getTagName()))
                list.add((Element)n);
        return list;
    }

    /** The first component of the type in the subtree, depth first; null if none. */
    SetupComponent find(ConfigElementType t) {
        if (type == t)
            return this;
        for (ISystemSetupComponent c : children) {
            SetupComponent found = ((SetupComponent)c).find(t);
            if (found != null)
                return found;
        }
        return null;
    }

    public String getName() {
        String name = attributes.get("name"); //$NON-NLS-1$
        return name == null ? "" : name; //$NON-NLS-1$
    }

    public ConfigElementType getType() {
        return type;
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public ArrayList<ISystemSetupComponent> getChildren() {
        return children;
    }

    public String getIconDescriptor() {
        return type.tag();
    }

    @Override
    public String toString() {
        return getName();
    }
}
