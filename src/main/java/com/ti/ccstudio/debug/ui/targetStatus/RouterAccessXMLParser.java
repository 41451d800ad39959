package com.ti.ccstudio.debug.ui.targetStatus;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.ti.ccstudio.debug.ui.CCSDebugUIPlugin;

/**
 * Reads the router access data file: for a kind of router (its isa), how the sub-path status of
 * the cores behind it is read ("parent": through the router's own parent router).
 */
public class RouterAccessXMLParser
{
    private static RouterAccessXMLParser instance;

    private Element root;

    private RouterAccessXMLParser()
    {
        try
        {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(RouterAccessXMLParser.class.getResourceAsStream("routerAccess.xml")).getDocumentElement(); //$NON-NLS-1$
        }
        catch (Exception e)
        {
            CCSDebugUIPlugin.log(new Status(IStatus.ERROR, "com.ti.ccstudio.debug.ui", 0, "Cannot read the router access data", e)); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    public static synchronized RouterAccessXMLParser getInstance()
    {
        if (instance == null)
        {
            instance = new RouterAccessXMLParser();
        }
        return instance;
    }

    /** The router element of the given isa; null if the data file has none. */
    public Node getAccessNode(String routerProcId)
    {
        if (root != null)
        {
            for (Element router : TargetStatusXMLParser.children(root, "router")) //$NON-NLS-1$
            {
                if (router.getAttribute("isa").equals(routerProcId)) //$NON-NLS-1$
                {
                    return router;
                }
            }
        }
        return null;
    }

    public String getAccessMethod(Node accessNode)
    {
        return ((Element) accessNode).getAttribute("access"); //$NON-NLS-1$
    }
}
