package com.ti.ccstudio.debug.ui.targetStatus;

import com.ti.debug.engine.IDspTask;
import com.ti.debug.engine.IDspUser;
import com.ti.debug.engine.IRegister;

import org.eclipse.swt.graphics.Image;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One status indicator of a core: the registers it is read from, its node in the target status
 * data file, its current value and its status bar item (null where no status bar shows it).
 */
public class TargetStatusInfo
{
    private final IDspUser dspUser;
    private final IDspTask dspTask;
    private final Node indicatorNode;
    private final boolean subPathIndicator;
    private final String statusRegName;
    private final String configRegName;
    private final TargetStatusContributionItem statusCI;
    private volatile String value;
    private volatile String tooltipText;
    private volatile boolean visibleInStatusBar;
    private volatile boolean visibleInStatusView = true;
    private IRegister statusReg;
    private IRegister configReg;

    public TargetStatusInfo(IDspUser dspUser, IDspTask dspTask, Node indicatorNode, boolean subPathIndicator, String value,
            String statusRegName, String configRegName, TargetStatusContributionItem statusCI, boolean visibleInStatusBar)
    {
        this.dspUser = dspUser;
        this.dspTask = dspTask;
        this.indicatorNode = indicatorNode;
        this.subPathIndicator = subPathIndicator;
        this.value = value;
        this.statusRegName = statusRegName;
        this.configRegName = configRegName;
        this.statusCI = statusCI;
        this.visibleInStatusBar = visibleInStatusBar;
    }

    /** The indicator's name: the description of its node in the data file. */
    public String getName()
    {
        return ((Element) indicatorNode).getAttribute("description"); //$NON-NLS-1$
    }

    /** The text of the status entry that matched the last register value read; null if none. */
    public String getValue()
    {
        return value;
    }

    public String getTooltipText()
    {
        return tooltipText;
    }

    public void setCIText(String text)
    {
        value = text;
        if (statusCI != null)
        {
            statusCI.setText(text);
        }
    }

    public void setCIToolTipText(String text)
    {
        tooltipText = text;
        if (statusCI != null)
        {
            statusCI.setToolTipText(text);
        }
    }

    public void setCIImage(Image image)
    {
        if (statusCI != null)
        {
            statusCI.setImage(image);
        }
        else
        {
            image.dispose();
        }
    }

    /** Shows the status bar item, or hides it when no status entry matches the register. */
    public void setCIVisible(boolean visible)
    {
        if (statusCI != null)
        {
            statusCI.setVisible(visible);
        }
    }

    public TargetStatusContributionItem getStatusCI()
    {
        return statusCI;
    }

    public boolean isVisibleInStatusBar()
    {
        return visibleInStatusBar;
    }

    public void setVisibleInStatusBar(boolean visible)
    {
        visibleInStatusBar = visible;
    }

    public boolean isVisibleInStatusView()
    {
        return visibleInStatusView;
    }

    public void setVisibleInStatusView(boolean visible)
    {
        visibleInStatusView = visible;
    }

    public boolean isSubPathIndicator()
    {
        return subPathIndicator;
    }

    public Node getIndicatorNode()
    {
        return indicatorNode;
    }

    public IDspUser getDspUser()
    {
        return dspUser;
    }

    public IDspTask getDspTask()
    {
        return dspTask;
    }

    public String getStatusRegName()
    {
        return statusRegName;
    }

    public String getConfigRegName()
    {
        return configRegName;
    }

    /** The status register, looked up on the core by name; null if the core has none of that name. */
    public synchronized IRegister getStatusReg()
    {
        if (statusReg == null)
        {
            statusReg = findRegister(statusRegName);
        }
        return statusReg;
    }

    /** The configuration register; null if the indicator has none. */
    public synchronized IRegister getConfigReg()
    {
        if (configReg == null)
        {
            configReg = findRegister(configRegName);
        }
        return configReg;
    }

    private IRegister findRegister(String name)
    {
        return name == null || dspTask == null ? null : dspTask.getRegister(name);
    }
}
