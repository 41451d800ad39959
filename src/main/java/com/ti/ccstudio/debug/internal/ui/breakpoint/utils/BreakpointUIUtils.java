/*
 * Static helpers for the breakpoint UI: they open the Breakpoints view, show error dialogs on the
 * UI thread, and read or write debug engine breakpoint properties. Properties form a tree, and a
 * property is addressed by the names along its path joined with dots, as in a.b.c. Lookups walk
 * that tree by comparing dotted names. Writes turn a string into the property's type: booleans are
 * parsed, strings and files are stored as given, integers are evaluated as expressions, and
 * locations are parsed as a source line, a numeric address or a symbol.
 */
package com.ti.ccstudio.debug.internal.ui.breakpoint.utils;

import com.ti.ccstudio.debug.internal.Pair;
import com.ti.ccstudio.debug.internal.breakpoint.utils.BreakpointUtils;
import com.ti.ccstudio.debug.internal.ui.breakpoint.NewBpMenuException;
import com.ti.ccstudio.debug.internal.ui.breakpoint.xml.infos.DefaultPropertyInfo;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.ui.CCSDebugUIPlugin;
import com.ti.debug.engine.IBreakpoint;
import com.ti.debug.engine.IBreakpointBooleanProperty;
import com.ti.debug.engine.IBreakpointFileProperty;
import com.ti.debug.engine.IBreakpointIntegerProperty;
import com.ti.debug.engine.IBreakpointLocation;
import com.ti.debug.engine.IBreakpointLocationProperty;
import com.ti.debug.engine.IBreakpointProperties;
import com.ti.debug.engine.IBreakpointProperty;
import com.ti.debug.engine.IBreakpointStringProperty;
import com.ti.debug.engine.IDspValue;
import com.ti.debug.engine.ILValue;
import com.ti.debug.engine.ITargetLocation;
import com.ti.debug.engine.IValue;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Holds only static methods and no state.
 */
public final class BreakpointUIUtils {

    /**
     * This function opens the Breakpoints view.
     * 
     */
    public static void openBreakpointsView() {

        try {
            // Chains through the active workbench window and page; a PartInitException from
            // opening the view is logged, not thrown.
            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(
                    "org.eclipse.debug.ui.BreakpointView"); //$NON-NLS-1$
        } catch (PartInitException e) {
            CCSDebugUIPlugin.log(e);
        }
    }

    /**
     * Shows a MessageBox with the error while using some breakpoint
     * functionality (setting properties, creating a breakpoint...).
     * 
     * @param msg
     *            Text message associated to this <code>MessageBox</code>
     * @param parent
     *            <code>Shell</code> which will parent this
     *            <code>MessageBox</code>
     */
    public static void showMessageBox(final String msg, final Shell parent) {

        Runnable r = new Runnable() {
            public void run() {

                // The error dialog is modal, so the next line runs only after the user closes it,
                // and focus then returns to the parent shell.
                MessageDialog.openError(parent, "Breakpoint Manager", msg); //$NON-NLS-1$
                parent.setActive();
            }
        };
        // syncExec runs the dialog on the display thread and blocks the caller until it closes, so
        // callers may be on a non-UI thread.
        PlatformUI.getWorkbench().getDisplay().syncExec(r);
    }

    /**
     * This method checks if the breakpoint contains the specified
     * property.
     * 
     * @param name
     *            full name of the property
     * @param value
     *            expected value of the property, or <code>null</code> to
     *            match any value
     * @param dsBreakpoint
     *            Breakpoint containing the property
     * @return <code>true</code> if the property is
     *         contained by the breakpoint; <code>false</code> otherwise
     */
    public static boolean isBreakpointContainsProperty(String name, String value,
            IBreakpoint dsBreakpoint) {

        if (dsBreakpoint != null) {
            boolean ret = false;
            IBreakpointProperties properties = dsBreakpoint.getProperties();

            // Each top-level property is searched with its own name as the starting path, and the
            // !ret condition stops at the first one whose subtree matches.
            for (int i = 0; !ret && i < properties.getCount(); i++) {
                IBreakpointProperty property = properties.getItem(i);
                ret = isBreakpointContainsPropertyHelper(name, value, property, property.getName());
            }
            return ret;
        }

        return false;
    }

    private static boolean isBreakpointContainsPropertyHelper(String name, String value,
            IBreakpointProperty property, String currentName) {

        // currentName is the full dotted path of property, so for name a.b.c the search visits a,
        // then a.b, then matches at a.b.c.
        if (name.equals(currentName)) {
            if (value == null) {
                // A null value matches any property with that path, whatever its type.
                return true;
            }
            if (property instanceof IBreakpointStringProperty) {

                // String values must match exactly, including case.
                if (((IBreakpointStringProperty) property).getValue().equals(value)) {
                    return true;
                }
            } else if (property instanceof IBreakpointIntegerProperty) {
                try {
                    // The expected text must parse as a decimal int; text such as 0x10 throws and
                    // counts as no match.
                    int theValue = Integer.parseInt(value);
                    if (((IBreakpointIntegerProperty) property).getValue() != theValue) {
                        return false;
                    }
                    return true;
                } catch (Exception e) {
                    return false;
                }
            } else if (property instanceof IBreakpointBooleanProperty) {
                try {
                    // parseBoolean gives true only for true in any letter case, so an expected
                    // value of yes compares as false.
                    boolean theValue = Boolean.parseBoolean(value);
                    if (((IBreakpointBooleanProperty) property).getValue() != theValue) {
                        return false;
                    }
                    return true;
                } catch (Exception e) {
                    return false;
                }
            } else if (property instanceof IBreakpointLocationProperty) {
                // Location properties match on their path alone; the expected value is not
                // compared.
                return true;
            }
            return false;
        }

        if (name.indexOf(currentName) == 0 && currentName.length() > name.length()) {
            return false;
        }

        boolean ret = false;

        // When the path differs, every child is tried with its extended path, so the whole subtree
        // is searched until one match is found.
        IBreakpointProperties subProperties = property.getSubProperties();

        for (int i = 0; !ret && i < subProperties.getCount(); i++) {
            IBreakpointProperty subProperty = subProperties.getItem(i);
            ret =
                    isBreakpointContainsPropertyHelper(name, value, subProperty, currentName + "." //$NON-NLS-1$
                            + subProperty.getName());
        }
        return ret;
    }

    /**
     * This method returns the <code>IBreakpointProperty</code> from a
     * <code>IBreakpointProperties</code> that has the specified
     * <code>id</code>
     * 
     * @param properties
     *            The <code>IBreakpointProperties</code> that contains the
     *            <code>IBreakpointProperty</code>
     * @param id
     *            The ID of the wanted <code>IBreakpointProperty</code>
     * @return The found <code>IBreakpointProperty</code> with the specified
     *         <code>id</code>, or <code>null</code> if it is not found
     */
    public static IBreakpointProperty getProperty(IBreakpointProperties properties, String id) {

        // Here id is relative to properties, because each level strips the matched name and its
        // dot before descending.
        int count = properties.getCount();
        for (int i = 0; i < count; i++) {
            IBreakpointProperty property = properties.getItem(i);
            String name = property.getName();

            if (name.equals(id)) {
                return property;
            }

            // When id starts with this property's name, the search goes into this child: for id
            // Action.Type and a property Action it continues with Type below it. That result is
            // returned even if null, and later siblings are not checked.
            if (id.indexOf(name) == 0) {
                IBreakpointProperties subProperties = property.getSubProperties();
                return getProperty(subProperties, id.substring(name.length() + 1));
            }
        }
        // An empty collection or no matching name gives null.
        return null;
    }

    public static void setDefaultPropertyValues(IBreakpoint dsBreakpoint,
            DefaultPropertyInfo[] defaultProperties, ThreadDMContext threadDmc) {
        // Each default is looked up by its dotted name in the breakpoint's current properties.
        // Names that are not found are skipped, but the properties are still set back on the
        // breakpoint for every default.
        for (int i = 0; i < defaultProperties.length; i++) {
            IBreakpointProperties coProperties = dsBreakpoint.getProperties();
            IBreakpointProperty defaultProperty =
                    getProperty(coProperties, defaultProperties[i].getName());
            if (defaultProperty != null) {
                String defaultValue = defaultProperties[i].getValue();
                // Location properties go through their own parser, which edits a location object
                // instead of storing a scalar.
                if (defaultProperty instanceof IBreakpointLocationProperty) {
                    setBpLocationProperty((IBreakpointLocationProperty) defaultProperty,
                            defaultValue, threadDmc);
                } else {
                    try {
                        setPropertyValue(defaultProperty, defaultValue, threadDmc);
                    } catch (NewBpMenuException e) {
                    }
                }
            }
            dsBreakpoint.setProperties(coProperties);
        }
    }

    private static void setBpLocationProperty(IBreakpointLocationProperty property, String value,
            ThreadDMContext threadDmc) {
        if (property instanceof IBreakpointLocationProperty) {
            IBreakpointLocationProperty locationProperty = property;
            IBreakpointLocation location = locationProperty.getValue();
            String symbol = null;
            Pair<String, Integer> sourceLocation = null;

            // A value of the form symbol:::rest is split at the first :::. The index must be above
            // 0, so a value that starts with ::: is handled whole.
            int index = value.indexOf(":::"); //$NON-NLS-1$
            if (index > 0) {
                symbol = value.substring(0, index);
                sourceLocation = BreakpointUtils.isSourceLocation(value.substring(index + 3));
            } else {
                // try if its is a line breakpoint
                sourceLocation = BreakpointUtils.isSourceLocation(value);
            }

            // Without a symbol part, text that parses as a source location sets a source line
            // location from the two parts of the pair.
            if (symbol == null && sourceLocation != null) { // line breakpoint
                location.setSourceLocation(sourceLocation.fSecond, sourceLocation.fFirst);
            } else {
                if (symbol == null) { // function breakpoint
                    // Any other text without ::: is taken whole as the symbol.
                    symbol = value;
                }
                // Numeric text, hex or decimal, becomes a program address from the thread's task
                // location factory, so this branch needs a non-null thread context.
                if (BreakpointUtils.isNumeric(symbol)) { // hex or integer
                    ITargetLocation targLocation =
                            threadDmc.getTask().getLocationFactory()
                                    .program(BreakpointUtils.convertToInteger(symbol));
                    location.setAddressLocation2(targLocation);
                } else {
                    // Other symbols are evaluated as expressions. When that yields a value it is
                    // stored with the symbol; otherwise only the symbol name is kept.
                    ILValue lValue = BreakpointUtils.evaluateExpression(symbol);
                    if (lValue != null) {
                        location.setSymbolicLocation(symbol, lValue);
                    } else {
                        location.setSymbolicLocation(symbol);
                    }
                }
            }
            // The edited location object is set back on the property.
            locationProperty.setValue(location);
        }
    }

    /**
     * This method sets the value received to the specified
     * <code>BreakpointProperty</code>.
     * 
     * @param property
     *            the breakpoint property
     * @param value
     *            the value to set in the breakpoint property
     * @param threadDmc
     *            the thread context
     */
    public static void setPropertyValue(IBreakpointProperty property, String value,
            ThreadDMContext threadDmc) throws NewBpMenuException {

        // The value string is converted according to the property type, and types not listed here
        // are left unchanged.
        if (property instanceof IBreakpointBooleanProperty) {
            IBreakpointBooleanProperty booleanProperty = (IBreakpointBooleanProperty) property;
            // Only true, in any letter case, sets true; any other text, null included, sets false.
            booleanProperty.setValue(Boolean.parseBoolean(value));
        } else if (property instanceof IBreakpointFileProperty) {
            IBreakpointFileProperty fileProperty = (IBreakpointFileProperty) property;
            fileProperty.setValue(value);
        } else if (property instanceof IBreakpointIntegerProperty) {
            IBreakpointIntegerProperty integerProperty = (IBreakpointIntegerProperty) property;

            ILValue lValue = null;
            // Integer values are evaluated as expressions rather than parsed, so any text the
            // evaluator accepts can be used.
            lValue = BreakpointUtils.evaluateExpression(value);
            if (lValue == null) {
                String errorMsg = null; // TODO error message
                // A failed evaluation is the only case that throws. With no specific message, the
                // text names the expression, for example Unable to evaluate the expression foo.
                throw new NewBpMenuException(errorMsg != null ? errorMsg
                        : "Unable to evaluate the expression " + value + ".", false); //$NON-NLS-1$  //$NON-NLS-2$
            }
            IValue dsValue = lValue.getValue();
            if (dsValue != null) {
                IDspValue dspValue = dsValue.getDspValue();
                if (dspValue != null) {
                    // The evaluated value is stored as an unsigned int. When the value or its DSP
                    // form is null, the property keeps its old value and no error is raised.
                    integerProperty.setValue(dspValue.toUnsignedInt());
                }
            }
        } else if (property instanceof IBreakpointStringProperty) {
            IBreakpointStringProperty stringProperty = (IBreakpointStringProperty) property;
            stringProperty.setValue(value);
        }
    }

}
