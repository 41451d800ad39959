/*
 * Shows a debug-engine dialog object (IBaseDialog) as a resizable JFace dialog on the SWT UI
 * thread and reports the user's choice back to that object. The constructor registers a dismiss
 * listener on the object so that a dismissal from the engine side closes the open window.
 * display() builds the window through createDialog, opens it, and maps the return code to
 * dismiss() or setButtonResponse. The dialog, dsObject and dismissHandler fields are shared by the
 * UI thread, the dismiss listener and a cleanup Job, which unregisters the listener and clears all
 * three after the window closes. URLs found in the message text become clickable links that open a
 * workbench browser view.
 */
package com.ti.ccstudio.debug.ui.console;

import com.ti.ccstudio.debug.CCSDebugPlugin;
import com.ti.ccstudio.ui.views.actions.OpenViewAction;
import com.ti.debug.engine.dialogs.IBaseDialog;
import com.ti.debug.engine.dialogs.IBaseDialog.IconType;
import com.ti.debug.engine.dialogs.IMessageDialog;
import com.ti.debug.engine.dialogs.ITargetErrorMessageDialog;
import com.ti.debug.engine.events.types.ISimpleEventListener;
import com.ti.xpcom.XPCOMException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

public class DSDialogManager {

    /**
     * The open window, written by display() on the UI thread and read by the dismiss handler; null
     * before display() runs and again after the cleanup job.
     */
    private DSDialog dialog = null;
    /**
     * Supplies title, message, icon and buttons; set by the constructor and nulled by the cleanup
     * job.
     */
    private IBaseDialog dsObject;
    /**
     * Kept so the cleanup job can remove exactly the listener instance that the constructor added.
     */
    private ISimpleEventListener dismissHandler;

    /**
     * Base window: an icon, a read-only message with clickable links and, for target errors that
     * allow it, an auto-retry check box; its button bar is JFace's default OK/Cancel unless a
     * subclass overrides it.
     */
    private class DSDialog extends Dialog {
        /**
         * Upper-case mnemonic letters already taken in this window, so DSErrorDialog can give its
         * buttons distinct ones.
         */
        protected String shortcuts = new String();

        /**
         * Parents the window to the active workbench window's shell and adds SWT.RESIZE to the
         * default shell style so the message area can be enlarged.
         */
        DSDialog() {
            super(PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                    .getShell());
            int flags = getShellStyle();
            flags |= SWT.RESIZE;
            setShellStyle(flags);
        }

        protected void configureShell(Shell shell) {
            super.configureShell(shell);

            shell.setText(dsObject.getTitle());
        }

        protected Control createDialogArea(Composite parent) {
            // create composite
            Composite composite = new Composite(parent, SWT.NONE);
            // Two columns: the icon in the first, the message and the optional check box in the
            // second.
            GridLayout gridLayout = new GridLayout(2, false);
            gridLayout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
            gridLayout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
            composite.setLayout(gridLayout);
            composite.setLayoutData(new GridData(GridData.FILL_BOTH));

            // create image
            Label imageLabel = new Label(composite, SWT.NONE);
            Image image = getImage();
            // Gives the icon the label's background colour so it blends into the dialog.
            image.setBackground(imageLabel.getBackground());
            imageLabel.setImage(image);
            imageLabel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));

            // create styled text message area
            
            final StyledText messageBox = new StyledText(composite, SWT.MULTI | SWT.WRAP
                    | SWT.V_SCROLL | SWT.READ_ONLY | SWT.BORDER);

            // FILL_BOTH lets the text grow with the resizable shell, while the hints set its
            // initial size of 400 by 120 pixels.
            GridData layout = new GridData(GridData.FILL_BOTH);
            // Limit the textbox size.
            layout.heightHint = 120;
            layout.widthHint = 400;
            messageBox.setLayoutData(layout);

            String errorText = dsObject.getMessage();
            // Display.getCurrent() is available here because createDialogArea runs on the UI
            // thread inside open().
            final Display display = Display.getCurrent();
            final Color gray = display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
            messageBox.setBackground(gray);
            messageBox.setText(errorText);

            // To find all URL's (not necessarily well-formed) in any string,
            // use the following regex:
            String regex = "(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*"
                    + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)";

            // these store the indexes of the beginning and end of each
            // occurrence of a link.
            final ArrayList<Integer> startIds = new ArrayList<Integer>();
            final ArrayList<Integer> endIds = new ArrayList<Integer>();

            Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE
                    | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            Matcher matcher = pattern.matcher(errorText);

            while (matcher.find()) {
                int start = matcher.start(1);
                int end = matcher.end();
                startIds.add(start);
                endIds.add(end);
            }
            // A message without any URL gets no styling and no click listener.
            if (startIds.size() > 0) {
                // this style defines the URL as an actual link
                StyleRange hotspotStyle = new StyleRange();
                hotspotStyle.underline = true;
                hotspotStyle.underlineStyle = SWT.UNDERLINE_LINK;

                
                // In case there is more than one URL in the string, we need to
                // prepare style array and range array parameters for
                // setStyleRanges()
                StyleRange[] styleRanges = new StyleRange[startIds.size()];
                // Holds start,length pairs: a link spanning offsets 4 to 18 becomes ranges[0]=4
                // and ranges[1]=14.
                int[] ranges = new int[startIds.size() * 2];
                for (int x = 0; x < startIds.size(); x++) {
                    ranges[x * 2] = startIds.get(x);
                    ranges[(x * 2) + 1] = endIds.get(x)
                            - startIds.get(x);
                    styleRanges[x] = hotspotStyle;
                }
                messageBox.setStyleRanges(ranges, styleRanges);

                // A click is resolved to a character offset and that offset's style; only offsets
                // carrying the link underline open a browser.
                messageBox.addListener(SWT.MouseDown, new Listener() {

                    public void handleEvent(Event event) {
                        try {
                            int offset = messageBox
                                    .getOffsetAtLocation(new Point(
                                            event.x, event.y));
                            StyleRange style = messageBox.getStyleRangeAtOffset(offset);
                            if ((style != null) && style.underline
                                    && (style.underlineStyle == SWT.UNDERLINE_LINK)) {
                                
                                URL browserUrl = null;
                                try {
                                    String linkText = null;  
                                    // The style found at the click offset carries its own start,
                                    // which is matched against each recorded span to recover the
                                    // text of the clicked link.
                                    for (int i = 0; i < startIds.size(); i++) {
                                        if ( style.start >= startIds.get(i) && style.start < endIds.get(i) ){
                                            linkText = errorText.substring(startIds.get(i), endIds.get(i));
                                        }
                                    }
                                    // A link without a scheme ("www.") is a web address.
                                    if ( linkText != null)
                                        browserUrl = new URL(linkText.toLowerCase().startsWith("www.") ? "http://" + linkText : linkText); //$NON-NLS-1$ //$NON-NLS-2$
                                } catch (MalformedURLException e) {
                                }
                                // A malformed link, or a click matching no span, leaves browserUrl
                                // null and does nothing.
                                if ( browserUrl != null ) {
                                    String browserId = "com.ti.ccstudio.debug.errors";
                                    String tooltip = "More debug info...";
                                    int browserStyle = 
                                            IWorkbenchBrowserSupport.AS_VIEW
                                            | IWorkbenchBrowserSupport.NAVIGATION_BAR
                                            | IWorkbenchBrowserSupport.STATUS;
                                    boolean suppressErrorMessage = true;
                                    // Opens the link as a workbench browser view with navigation
                                    // bar and status line under the given browser id; the same
                                    // text is passed for both of the last two arguments.
                                    OpenViewAction.openBrowser(browserUrl, suppressErrorMessage, browserId, browserStyle, tooltip, tooltip);
                                }
                            }
                        } catch (IllegalArgumentException e) {
                            // no character under event.x, event.y
                        }
                    }
                });
            }
            // Add a button to allow for turning off auto retry.
            if (dsObject instanceof ITargetErrorMessageDialog) {
                // Target error messages are also written to the plugin log with a DS_ERROR prefix.
                if (errorText != null ) {
                    CCSDebugPlugin.logInfo("DS_ERROR: "+errorText);
                }
                final ITargetErrorMessageDialog errorDialog = (ITargetErrorMessageDialog) dsObject;
                // The check box appears only when the engine reports that auto retry is possible,
                // and it starts from the engine's current setting.
                if (errorDialog.getCanAutoRetry()) {
                    // empty cell below the image
                    new Label(composite, SWT.NONE);
                    final Button cb = new Button(composite, SWT.CHECK);
                    // Reserves A for the &auto mnemonic; JFace builds the dialog area before the
                    // button bar, so DSErrorDialog's buttons see this letter as taken.
                    shortcuts += "A";
                    cb.setText("Enable &auto retry");
                    cb.setSelection(errorDialog.getAutoRetry());
                    // Both callbacks push the new check state to the engine at once; an XPCOM
                    // failure is ignored and the box keeps its new state.
                    cb.addSelectionListener(new SelectionListener() {
                        public void widgetDefaultSelected(SelectionEvent e) {
                            try {
                                boolean newValue = ((Button) e.getSource())
                                        .getSelection();
                                errorDialog.setAutoRetry(newValue);
                            } catch (XPCOMException er) {
                                // do nothing
                            }
                        }

                        public void widgetSelected(SelectionEvent e) {
                            try {
                                boolean newValue = ((Button) e.getSource())
                                        .getSelection();
                                errorDialog.setAutoRetry(newValue);
                            } catch (XPCOMException er) {
                                // do nothing
                            }
                        }
                    });
                }
            }
            applyDialogFont(composite);

            return composite;
        }

        /**
         * Maps the engine's icon type to an SWT system image and falls back to the error icon when
         * the type cannot be read; system images belong to the Display and are not disposed here.
         */
        private Image getImage() {
            int idSWT = SWT.ICON_ERROR;
            try {
                IconType dsType = dsObject.getIcon();
                switch (dsType) {
                case ICON_STOP:
                    idSWT = SWT.ICON_ERROR;
                    break;
                case ICON_EXCLAMATION:
                    idSWT = SWT.ICON_WARNING;
                    break;
                case ICON_INFORMATION:
                    idSWT = SWT.ICON_INFORMATION;
                    break;
                case ICON_QUESTION:
                    idSWT = SWT.ICON_QUESTION;
                    break;
                }
            } catch (XPCOMException eIcon) {
            }
            Display display = Display.getCurrent();

            return display.getSystemImage(idSWT);
        }
    }

    /**
     * Used for IMessageDialog objects: replaces OK/Cancel with the engine's own buttons and closes
     * with the pressed button's index offset by INTERNAL_ID.
     */
    private class DSErrorDialog extends DSDialog {

        protected void createButtonsForButtonBar(Composite parent) {
            IMessageDialog dialog = (IMessageDialog) dsObject;
            try {
                int defaultButton = dialog.getDefaultButton();
                final char AMP = '&';
                // Each label gets one mnemonic: an existing & keeps its letter, recorded in upper
                // case; otherwise an & is inserted before the first letter or digit not yet taken.
                // With A taken, "Abort" becomes "A&bort" and B is recorded.
                for (int i = 0; i < dialog.getNumButtons(); i++) {
                    String name = dialog.getButtonLabel(i);

                    int index = name.indexOf(AMP);
                    if (index != -1) {
                        // A trailing & has no following character, so nothing is recorded for it.
                        if (index < (name.length() - 1)) {
                            shortcuts += Character.toUpperCase(name
                                    .charAt(index + 1));
                        }
                    } else {
                        index = findLetterNotInShortcuts(name, shortcuts);
                        // A label that has no letters or digits, or whose every one is taken, is
                        // left without a mnemonic.
                        if (index != -1) {
                            shortcuts += Character.toUpperCase(name
                                    .charAt(index));
                            name = name.substring(0, index) + AMP
                                    + name.substring(index);
                        }
                    }

                    // IDs start at INTERNAL_ID so they cannot collide with OK (0) or CANCEL (1);
                    // display() subtracts INTERNAL_ID to recover the button index.
                    int buttonId = IDialogConstants.INTERNAL_ID + i;
                    createButton(parent, buttonId, name, (defaultButton == i));
                }
            } catch (XPCOMException e) {
            }
        }

        /**
         * Returns the index of the first letter or digit whose upper-case form is absent from
         * shortcuts, or -1 when there is none.
         */
        int findLetterNotInShortcuts(String name, String shortcuts) {
            for (int i = 0; i < name.length(); i++) {
                if (Character.isLetterOrDigit(name.charAt(i))
                        && shortcuts.indexOf(Character.toUpperCase(name
                                .charAt(i))) == -1) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Replaces JFace's OK/Cancel handling so that any button closes the window with its own ID
         * as the return code.
         */
        protected void buttonPressed(int id) {
            setReturnCode(id);
            close();
        }

    }

    /**
     * dsObject is assigned before the listener is registered, so it stays set even when
     * registration throws and is silently ignored.
     */
    public DSDialogManager(IBaseDialog dsObject) {
        try {
            this.dsObject = dsObject;
            dismissHandler = new ISimpleEventListener() {
                public void onEvent() {
                    // Closing is posted to the UI thread because SWT widgets may only be touched
                    // there.
                    Display.getDefault().asyncExec(new Runnable() {
                        public void run() {
                            try {
                                // The cleanup job may clear the field meanwhile.
                                DSDialog d = dialog;
                                // Skips the close when no window is open or its shell is already
                                // gone.
                                if (d != null
                                        && d.getShell() != null
                                        && !d.getShell().isDisposed()) {
                                    d.close();
                                }
                            } catch (XPCOMException e) {
                                // do nothing
                            }
                        }
                    });
                }
            };
            this.dsObject.onDismissed().addISimpleEventListener(
                    dismissHandler);
        } catch (XPCOMException e) {
            // do nothing
        }
    }

    /**
     * All work is posted to the UI thread, so display() returns at once; open() blocks that
     * runnable until the window closes.
     */
    public void display() {
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                int returnCode = -1;
                try {
                    dialog = createDialog();
                    dialog.open();
                    returnCode = dialog.getReturnCode();
                    // OK and CANCEL (including Escape or closing the window) dismiss the engine
                    // dialog; for an IMessageDialog a custom ID such as INTERNAL_ID+2 becomes
                    // button response 2, and any other code dismisses.
                    if (returnCode== Window.CANCEL)
                    {
                        dsObject.dismiss();
                    }
                    else if (returnCode == Window.OK)
                    {
                        dsObject.dismiss();
                    }
                    else if (dsObject instanceof IMessageDialog)
                        ((IMessageDialog) dsObject).setButtonResponse(returnCode
                                - IDialogConstants.INTERNAL_ID);
                    else dsObject.dismiss();
                } catch (XPCOMException e) {
                } finally {
                    // Cleanup runs in a background Job after every outcome, including XPCOM
                    // failures, removing the listener and dropping the manager's references.
                    new Job("") {
                        @Override
                        protected IStatus run(IProgressMonitor monitor) {
                            try {
                                if (dsObject != null)
                                    dsObject.onDismissed()
                                            .removeISimpleEventListener(
                                                    dismissHandler);
                            } catch (XPCOMException e) {
                                // do nothing
                            } finally {
                                // Reset in the inner finally so the fields are cleared even when
                                // removing the listener fails.
                                dsObject = null;
                                dialog = null;
                                dismissHandler = null;
                            }
                            return Status.OK_STATUS;
                        }
                    }
                            .schedule();
                }
            }
        });

    }

    /**
     * IMessageDialog objects get engine-defined buttons; every other dialog object gets the plain
     * window with default buttons.
     */
    DSDialog createDialog() {
        if (dsObject instanceof IMessageDialog) {
            return new DSErrorDialog();
        }
        return new DSDialog();
    }
}
