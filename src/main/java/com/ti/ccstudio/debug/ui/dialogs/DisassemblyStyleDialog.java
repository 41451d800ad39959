/*
 * Dialog for editing the disassembly-style debug properties of one CPU thread. The constructor
 * records the thread, its CPU wrapper and the property node name derived from the target type.
 * createDialogArea builds a separate properties object, loads it with the thread's current
 * serialized settings and shows the children of the style node for editing. okPressed copies the
 * edited settings back into the thread's properties, so Cancel leaves them untouched. If building
 * fails before the working copy exists, the error is only printed and OK changes nothing.
 */
package com.ti.ccstudio.debug.ui.dialogs;

import com.ti.base.ui.DebugPropertiesCompositeDelegate;
import com.ti.ccstudio.debug.launch.CCSLaunchConfigWorkingCopy;
import com.ti.ccstudio.debug.launch.CPUWrapper;
import com.ti.ccstudio.debug.service.contexts.ApplicationDMContext;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.ui.CCSDebugUIMessages;
import com.ti.ccstudio.system.setup.internal.TargetConfigurationManager;
import com.ti.debug.properties.IDebugProperties;
import com.ti.debug.properties.IDebugPropertiesManager;
import com.ti.debug.properties.INode;
import com.ti.debug.properties.IProperty;

import java.util.Map;

import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.SelectionDialog;

/**
 * Dialog to change disassembly style
 *
 *
 */
public class DisassemblyStyleDialog extends SelectionDialog
{
    private final ThreadDMContext fThreadDmc;
    private CPUWrapper fCpu;
    private String fDisassemblyStylePropertyNode;
    private IDebugProperties fWorkingDebugProperties;

    public DisassemblyStyleDialog(Shell parentShell, ThreadDMContext threadDmc)
    {
        super(parentShell);
        this.setMessage(CCSDebugUIMessages.Disassembly_style_dialog_message);
        this.setTitle(CCSDebugUIMessages.Disassembly_style_dialog_title);
        fThreadDmc = threadDmc;
        fCpu = fThreadDmc.getCPUWrapper();
        fDisassemblyStylePropertyNode = getDisassemblyStyleNode(threadDmc);
    }

    public static String getDisassemblyStyleNode(ThreadDMContext threadDmc)
    {
        try
        {
            // The node name is the target type plus a fixed suffix. Any exception, such as a
            // missing task, yields the empty string.
            return threadDmc.getTask().getTargetType() + "_DisassemblyStyleNode";
        }
        catch (Exception e)
        {
            return "";
        }
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite composite = (Composite)super.createDialogArea(parent);
        createMessageArea(composite);

        try
        {
            ApplicationDMContext appDmc = DMContexts.getAncestorOfType(fThreadDmc, ApplicationDMContext.class);
            ILaunchConfigurationWorkingCopy workingCopy =
                appDmc.getLaunch().getLaunchConfiguration().getWorkingCopy();
            // The target configuration file from the launch's working copy, together with the CPU,
            // selects the device properties passed to the new properties object.
            String targetConfigFile = new CCSLaunchConfigWorkingCopy(workingCopy).getTargetConfigFile();

            Map<String, String> deviceProperties = TargetConfigurationManager.INSTANCE.getDeviceProperties(
                targetConfigFile, fCpu.getCpu());

            // instantiate private working copy of debug properties
            IDebugPropertiesManager manager = fThreadDmc.getPropertiesDMContext().getPropertiesManager();
            String serializedProperties = fThreadDmc.getPropertiesDMContext().getProperties().saveSettings();
            // The working set is created under an attribute name made from Math.random() as a
            // string, for example 0.4172…. It is then filled from the thread's saved settings, so
            // edits start from the current values.
            fWorkingDebugProperties = manager.getDebugPropertiesWithAttribute(Double.toString(Math.random()),
                fCpu.getISA(), deviceProperties);
            fWorkingDebugProperties.loadSettings(serializedProperties);
            IProperty property = fWorkingDebugProperties.getProperty(fDisassemblyStylePropertyNode);
            // The style property is cast to INode, and only its children are shown as editable
            // controls.
            new DebugPropertiesCompositeDelegate(composite, fWorkingDebugProperties, ((INode)property).getChildren());

        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        return composite;
    }

    @Override
    protected void okPressed()
    {
        // Null when the dialog area was never built or failed before the working copy was created;
        // in that case only the dialog closes.
        if (fWorkingDebugProperties != null)
        {
            String settings = fWorkingDebugProperties.saveSettings();
            IDebugProperties debugProperties = fThreadDmc.getPropertiesDMContext().getProperties();
            debugProperties.loadSettings(settings);
        }

        super.okPressed();
    }
}
