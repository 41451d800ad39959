package com.ti.ccstudio.debug.ui.targetStatus.statusBar;

import com.ti.ccstudio.debug.ui.CCSDebugUIPlugin;
import com.ti.ccstudio.debug.ui.targetStatus.TargetStatusManager;
import com.ti.ccstudio.debug.ui.targetStatus.TargetStatusXMLParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.w3c.dom.Element;

/**
 * Lets the user choose, per kind of core, which indicators the status bar shows. The choice of a
 * kind is stored under PREFIX + isa + PREFIX_ID_SEP + type as the names of the chosen indicators,
 * separated by ATTR_VALUE_SEP; without it the data file's default applies.
 */
public class TargetStatusBarPreferencePage extends PreferencePage implements IWorkbenchPreferencePage
{
    public static final String PREFIX = "com.ti.ccstudio.debug.ui.targetStatusBar.indicator."; //$NON-NLS-1$
    public static final String PREFIX_ID_SEP = "#"; //$NON-NLS-1$
    public static final String ATTR_VALUE_SEP = ";"; //$NON-NLS-1$

    /** The check box of each indicator, by preference key. */
    private final Map<String, List<Button>> buttons = new HashMap<String, List<Button>>();

    /** The choice shown when the page opened, by preference key. */
    private final Map<String, String> shown = new HashMap<String, String>();

    @Override
    public void init(IWorkbench workbench)
    {
        setPreferenceStore(CCSDebugUIPlugin.getDefault().getPreferenceStore());
        setDescription("Indicators shown in the status bar for the selected core:"); //$NON-NLS-1$
    }

    @Override
    protected Control createContents(Composite parent)
    {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout());
        TargetStatusXMLParser parser = TargetStatusManager.INSTANCE.getXMLParser();
        IPreferenceStore store = getPreferenceStore();
        for (Element processor : parser.getProcessorNodes())
        {
            String key = PREFIX + processor.getAttribute("isa") + PREFIX_ID_SEP + processor.getAttribute("type"); //$NON-NLS-1$ //$NON-NLS-2$
            List<String> chosen = store.contains(key) ? Arrays.asList(store.getString(key).split(ATTR_VALUE_SEP)) : null;
            Group group = new Group(composite, SWT.NONE);
            group.setText(processor.getAttribute("isa") + " (" + processor.getAttribute("type") + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            group.setLayout(new GridLayout());
            group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
            List<Button> list = new ArrayList<Button>();
            for (Element indicator : parser.getIndicatorNodes(processor))
            {
                Button button = new Button(group, SWT.CHECK);
                button.setText(indicator.getAttribute("description")); //$NON-NLS-1$
                button.setData(indicator);
                button.setSelection(chosen != null ? chosen.contains(button.getText()) : parser.isStatusBar(indicator));
                list.add(button);
            }
            buttons.put(key, list);
            shown.put(key, value(list));
        }
        return composite;
    }

    @Override
    protected void performDefaults()
    {
        TargetStatusXMLParser parser = TargetStatusManager.INSTANCE.getXMLParser();
        for (List<Button> list : buttons.values())
        {
            for (Button button : list)
            {
                button.setSelection(parser.isStatusBar((Element) button.getData()));
            }
        }
        super.performDefaults();
    }

    @Override
    public boolean performOk()
    {
        // Only the kinds whose choice changed are stored, one change event each.
        for (Map.Entry<String, List<Button>> entry : buttons.entrySet())
        {
            String value = value(entry.getValue());
            if (!value.equals(shown.get(entry.getKey())))
            {
                getPreferenceStore().setValue(entry.getKey(), value);
                shown.put(entry.getKey(), value);
            }
        }
        return true;
    }

    /** The names of the checked indicators; a lone separator for none, which differs from no choice stored. */
    private static String value(List<Button> list)
    {
        StringBuilder value = new StringBuilder();
        for (Button button : list)
        {
            if (button.getSelection())
            {
                value.append(value.length() > 0 ? ATTR_VALUE_SEP : "").append(button.getText()); //$NON-NLS-1$
            }
        }
        return value.length() > 0 ? value.toString() : ATTR_VALUE_SEP;
    }
}
