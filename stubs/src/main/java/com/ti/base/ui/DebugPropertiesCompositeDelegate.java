/* Stand-in for the debug properties editor: label and editor rows for properties, a group per node. */
package com.ti.base.ui;

import com.ti.debug.properties.IDebugProperties;
import com.ti.debug.properties.INode;
import com.ti.debug.properties.IProperty;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DebugPropertiesCompositeDelegate {
    /** Adds editors for the properties of the given properties' tree to parent; each edit sets the property's value. */
    public DebugPropertiesCompositeDelegate(Composite parent, IDebugProperties properties, IProperty[] children) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(2, false));
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        addEditors(composite, children);
    }

    private static void addEditors(Composite composite, IProperty[] properties) {
        for (IProperty p : properties) {
            if (p instanceof INode && ((INode)p).getChildren().length > 0) {
                Group group = new Group(composite, SWT.NONE);
                group.setText(p.getName());
                group.setLayout(new GridLayout(2, false));
                group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
                addEditors(group, ((INode)p).getChildren());
                continue;
            }
            new Label(composite, SWT.NONE).setText(p.getName() + ":"); //$NON-NLS-1$
            String value = p.getValue() == null ? "" : p.getValue(); //$NON-NLS-1$
            if (p.getChoices() != null) {
                Combo combo = new Combo(composite, SWT.READ_ONLY);
                combo.setItems(p.getChoices());
                combo.select(Arrays.asList(p.getChoices()).indexOf(value));
                combo.addModifyListener(e -> p.setValue(combo.getText()));
                combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            } else {
                Text text = new Text(composite, SWT.BORDER);
                text.setText(value);
                text.addModifyListener(e -> p.setValue(text.getText()));
                text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            }
        }
    }
}
