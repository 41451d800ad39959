package com.ti.ccstudio.debug.ui.targetStatus;

import com.ti.debug.engine.IDspUser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the target status data file. Per kind of core (a processor element with the core's isa
 * and type) it lists the indicators: the register each is read from and, in its status elements,
 * which masked register values give which icon, text and description. A router's kind may list
 * sub-path indicators, read on the router for the cores behind it.
 */
public class TargetStatusXMLParser
{
    private static final String PROCESSOR = "processor"; //$NON-NLS-1$
    private static final String INDICATOR = "indicator"; //$NON-NLS-1$
    private static final String SUBPATH_INDICATOR = "subpath_indicator"; //$NON-NLS-1$
    private static final String STATUS = "status"; //$NON-NLS-1$

    private final Element root;

    TargetStatusXMLParser(InputStream in) throws Exception
    {
        root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
    }

    /**
     * Gives the kind of a core: its isa in processorId[0] and its type in processorType[0].
     */
    public static void getProcessorInfo(IDspUser dspUser, String[] processorId, String[] processorType)
    {
        processorId[0] = dspUser.getTask().getISA();
        processorType[0] = dspUser.getTask().getTargetType();
    }

    /** The attribute's value; defaultValue if the node has no such attribute. */
    public String getAttributeValue(Node node, String name, String defaultValue)
    {
        return node instanceof Element && ((Element) node).hasAttribute(name) ? ((Element) node).getAttribute(name) : defaultValue;
    }

    /** The processor elements, one per kind of core. */
    public Element[] getProcessorNodes()
    {
        return children(root, PROCESSOR).toArray(new Element[0]);
    }

    /** The indicator elements of a processor element (sub-path indicators included). */
    public Element[] getIndicatorNodes(Node processor)
    {
        List<Element> list = children(processor, INDICATOR);
        list.addAll(children(processor, SUBPATH_INDICATOR));
        return list.toArray(new Element[0]);
    }

    /**
     * The indicators of a core: those of its kind, and for a core behind a router the router's
     * sub-path indicators of the core's sub-path type.
     */
    public Node[] getStatusIndicatorsNoes(TargetContext context)
    {
        String[] id = new String[1];
        String[] type = new String[1];
        getProcessorInfo(context.dspUser, id, type);
        List<Element> list = new ArrayList<Element>();
        Element processor = findProcessor(id[0], type[0]);
        if (processor != null)
        {
            list.addAll(children(processor, INDICATOR));
        }
        Element router = context.routerProcId == null ? null : findProcessor(context.routerProcId, context.routerProcType);
        if (router != null)
        {
            for (Element node : children(router, SUBPATH_INDICATOR))
            {
                String subpathType = getAttributeValue(node, "subpath_type", null); //$NON-NLS-1$
                if (subpathType == null || subpathType.equals(context.subpathType))
                {
                    list.add(node);
                }
            }
        }
        return list.toArray(new Node[0]);
    }

    public boolean isSubpathIndicator(Node node)
    {
        return SUBPATH_INDICATOR.equals(node.getNodeName());
    }

    /** Whether the indicator is shown in the status bar unless the user chose otherwise. */
    public boolean isStatusBar(Node node)
    {
        return Boolean.parseBoolean(getAttributeValue(node, "status_bar", "true")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public Node getFirstStatusNode(Node indicator)
    {
        return next(indicator.getFirstChild(), STATUS);
    }

    public Node getNextStatusNode(Node status)
    {
        return next(status.getNextSibling(), STATUS);
    }

    private Element findProcessor(String isa, String type)
    {
        for (Element processor : children(root, PROCESSOR))
        {
            if (processor.getAttribute("isa").equals(isa) && processor.getAttribute("type").equals(type)) //$NON-NLS-1$ //$NON-NLS-2$
            {
                return processor;
            }
        }
        return null;
    }

    static List<Element> children(Node parent, String name)
    {
        List<Element> list = new ArrayList<Element>();
        for (Node node = next(parent.getFirstChild(), name); node != null; node = next(node.getNextSibling(), name))
        {
            list.add((Element) node);
        }
        return list;
    }

    private static Node next(Node node, String name)
    {
        while (node != null && !name.equals(node.getNodeName()))
        {
            node = node.getNextSibling();
        }
        return node;
    }
}
