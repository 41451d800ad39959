/*
 * Shows a warning with Proceed and Cancel buttons plus a "do not show again" toggle, whose state
 * MessageDialogWithToggle records under the given preference store and key. Below the message it
 * adds a link that opens a URL from the message bundle in the external browser.
 */
package com.ti.ccstudio.debug.ui.dialogs;

import com.ti.ccstudio.debug.ui.CCSDebugUIMessages;

import java.net.URL;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

/**
 * Warning popup about sync groups with a "do not show again" toggle.
 * Provides a link that opens a page with further information.
 */
public class SyncGroupPopup extends MessageDialogWithToggle
{
	public SyncGroupPopup(Shell shell, IPreferenceStore prefStore,
			String prefKey, boolean hidePopup)
	{
		// Index 0 makes Proceed the default button, and hidePopup is the initial state of the
		// toggle.
		super(shell,
			  CCSDebugUIMessages.SyncGroupPopup_title,
			  null,
			  CCSDebugUIMessages.SyncGroupPopup_message,
			  MessageDialog.WARNING, new String[] {IDialogConstants.PROCEED_LABEL, IDialogConstants.CANCEL_LABEL}, 0,
		      CCSDebugUIMessages.MessageBox_doNotShowAgain, hidePopup);

		setPrefStore(prefStore);
		setPrefKey(prefKey);
	}

	@Override
	protected Control createMessageArea(Composite composite)
	{
		Composite messageArea = (Composite) super.createMessageArea(composite);

		// The empty label fills the cell in the image column, so the link lines up under the
		// message text.
		Label spacer = new Label(messageArea, SWT.NONE);

		Link link = new Link(messageArea, SWT.NONE);
		link.setText(CCSDebugUIMessages.SyncGroupPopup_link_message);
		link.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				try {
					IWorkbenchBrowserSupport browserSupport = PlatformUI.getWorkbench().getBrowserSupport();
					IWebBrowser browser = browserSupport.getExternalBrowser();
					// Any failure, such as a malformed URL or no external browser, is caught, and
					// the click then does nothing.
					browser.openURL(new URL(CCSDebugUIMessages.SyncGroupPopup_link));
				} catch (Exception e1) {}
			}
		});

		return messageArea;
	}
}
