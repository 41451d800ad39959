package com.ti.ccstudio.debug.ui.launch;

import com.ti.ccstudio.debug.ui.CCSDebugUIMessages;
import com.ti.ccstudio.debug.ui.CCSDebugUIPlugin;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionCategory;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.progress.WorkbenchJob;
import org.osgi.framework.Bundle;

/**
 * Custom dialog box to present ULP advisor information
 */
public class ULPAdvisorPopup extends MessageDialogWithToggle 
{
	// preference key to remember whether the user wants to see the ULP advisor popup dialog
	private static final String PREF__HIDE_ULP_POPUP = "HIDE_ULP_POPUP";

	private static final String URL__ULP_ADVISOR = "http://www.vendor.example/ulpadvisor";

	/**
	 * The tree node ID corresponding to the power advisor category page in the build options property page. 
	 * Note that the category ID is appended to generate the actual node ID.
	 *  
	 * TODO do not hard code subtree path.
	 * Instead, search the tree for the first node with the node ID suffix "/ULP"
	 * and then automatically construct the actual full tree node ID. 
	 */
	private static final String PROJ_PROPERTIES_NODE_PATH_ULP_ADVISOR = "com.ti.ccstudio.project.ui.properties.build" + //$NON-NLS-1$
		"/com.ti.ccstudio.buildDefinitions.baseCompilerTool/{0}/ULP"; //$NON-NLS-1$

	/**
	 * Used when the ULP category is a direct child of the compiler tool's top category rather than
	 * one level deeper.
	 */
	private static final String PROJ_PROPERTIES_NODE_PATH_ULP_ADVISOR_NO_CATEGORY = 
		"com.ti.ccstudio.project.ui.properties.build" + //$NON-NLS-1$
		"/com.ti.ccstudio.buildDefinitions.baseCompilerTool/ULP"; //$NON-NLS-1$

	private static final String PROJ_PROPERTIES_ULP_CATEGORY_ID = "ULP";

	private static final String HELP_PLUGIN_NAME = "com.ti.cgt.{0}.{1}.{2}.help"; //$NON-NLS-1$
	private static final String USER_GUIDE_PATH = "{0}_CGT/index.html"; //$NON-NLS-1$
	private static final String HELP_PROPERTIES = "properties"; //$NON-NLS-1$
	private static final String HELP_USER_GUIDE_HREF = "user_guide_href"; //$NON-NLS-1$
	private static final String HELP_USER_TOC_HREF = "toc_href"; //$NON-NLS-1$
		
	/**
	 * Doubled single quotes are how NLS.bind writes a literal apostrophe. Each pair renders as one
	 * ' in the label.
	 */
	private static final String USER_GUIDE_TOC_LABEL = "{0} Compiler User''s Guides > {1} Optimizing C/C++ Compiler User''s Guide"; //$NON-NLS-1$
	private static final String USER_GUIDE_TOC_LABEL_WITH_LINK = "{0} Optimizing C/C++ Compiler User''s Guide"; //$NON-NLS-1$

	// crude way to recognize ARM as a special case
	// TODO remove hard coded whitelisted values!
	private static final String ARM_FAMILY = "ARM"; //$NON-NLS-1$
	private static final String ARM_UG_PREFIX = "TI ARM"; //$NON-NLS-1$

	/**
	 * CCS Build property page ID. Note that this is NOT the same as the plugin ID.
	 */
	private static final String PROPERTY_PAGE_ID__CCS_BUILD = "com.ti.ccstudio.project.ui.properties.build"; //$NON-NLS-1$

	/**
	 * Flag string passed to the property page container 
	 * to inform which tree node needs to be pre-selected.
	 */
	private static final String FLAG__PRESELECT_TREE_NODE = "FLAG__PRESELECT_TREE_NODE"; //$NON-NLS-1$

	private static boolean isScheduledOrShown;

	// Whether this popup is the one showIfNecessary scheduled, which owns isScheduledOrShown.
	private boolean scheduled;

	// CCS project being built
	private IProject project;

	private String isaFamily;

	private String userGuideBundleName;

	private Bundle userGuideBundle;

	private String userGuideHref;

	/**
	 * Prevent calling constructor directly. See showIfNecessary instead.
	 */
	private ULPAdvisorPopup(Shell parentShell, IPreferenceStore prefStore, String prefKey,
			IProject project, String[] labels, int defaultDialogButtonIndex, boolean toggleState)
	{
		super(parentShell, 
				CCSDebugUIMessages.newCCSProjectWizard_ulpAdvisorPopup_title,
				null, // use platform default Info icon
				CCSDebugUIMessages.newCCSProjectWizard_ulpAdvisorPopup_message,
				MessageDialog.INFORMATION,
				labels,
				defaultDialogButtonIndex,
				CCSDebugUIMessages.MessageBox_doNotShowAgain,
				toggleState);

		this.project = project;

		// compute ISA family for the active build config
		this.isaFamily = ProjectCoreUtils.getDevice(project).getISA().getFamily().getName();

		Version compilerVersion = ProjectCoreUtils.getCodegenVersion(project);

		// generate the help plugin name
		this.userGuideBundleName = NLS.bind(HELP_PLUGIN_NAME, new String[] {
				isaFamily.toLowerCase(),
				String.valueOf(compilerVersion.major),
				String.valueOf(compilerVersion.minor) });		
		// Platform.getBundle returns null when no help plug-in of that name is installed. The user
		// guide link then falls back to the general help text and view.
		this.userGuideBundle = Platform.getBundle(userGuideBundleName);

		// The toggle writes its choice under this key in this store. A checked box on a dismissing
		// button is saved as ALWAYS, which is what the hide check compares against.
		this.setPrefStore(prefStore);
		this.setPrefKey(prefKey);
	}

	/**
	 * Ensures ULPAdvisorPopup is asynchronously shown if necessary and only one at a time.
	 * @param project - Active CCS project being run or debugged.
	 */
	public static void showIfNecessary(final IProject project)
	{
		final IPreferenceStore store = CCSDebugUIPlugin.getDefault().getPreferenceStore();

		// check whether ULP advisor should be displayed for this project
		if (!shouldDisplay(project)) {
			return;
		}

		// respect the preference setting
		boolean hidePopup = MessageDialogWithToggle.ALWAYS.equals(
				store.getString(PREF__HIDE_ULP_POPUP));
		if (hidePopup) {
			return;
		}

		// The check and the set must happen under one lock so concurrent callers cannot both
		// schedule a popup.
		synchronized (ULPAdvisorPopup.class) {

			// skip if already displayed or scheduled
			if (isScheduledOrShown) {
				return;
			}
			// Stays true until close() resets it. Retries and the open dialog therefore block any
			// further scheduling.
			isScheduledOrShown = true;

			// Send a UI job to run later when the UI thread is free
			new WorkbenchJob("") {
				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {
					if (!project.exists()) {
						synchronized (ULPAdvisorPopup.class) {
							isScheduledOrShown = false;
						}
						return Status.OK_STATUS;
					}

					// retry later while another modal dialog is visible
					if (hasModalShells(getDisplay())) {
						// The job reschedules itself once a second until no modal shell is
						// visible. The flag remains set meanwhile, so no duplicate job is queued.
						schedule(1000);
						return Status.OK_STATUS;
					}

					Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
							.getShell();
					ULPAdvisorPopup popup = new ULPAdvisorPopup(shell, store, PREF__HIDE_ULP_POPUP,
							project, new String[] {IDialogConstants.OK_LABEL}, 0, hidePopup);
					popup.scheduled = true;
					popup.open(); // result not needed
					return Status.OK_STATUS;
				}
			}.schedule();
		}
	}

	/**
	 * Show ULPAdvisorPopup modally if necessary.
	 * @param project - Active CCS project being run or debugged.
	 */
	public static int showModalIfNecessary(final IProject project, IPreferenceStore prefStore,
			String prefKey)
	{
		// check whether ULP advisor should be displayed for this project
		if (!shouldDisplay(project)) {
			// PROCEED_ID tells the caller to continue as if the user had accepted.
			return IDialogConstants.PROCEED_ID;
		}

		// skip if the project no longer exists
		if (!project.exists()) {
			return IDialogConstants.PROCEED_ID;
		}

		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();

		// respect the preference setting
		boolean hidePopup = MessageDialogWithToggle.ALWAYS.equals(
				prefStore.getString(prefKey));
		if (hidePopup) {
			return IDialogConstants.PROCEED_ID;
		}

		// MessageDialogWithToggle maps the Proceed and Cancel labels to PROCEED_ID and CANCEL_ID.
		// The value returned by open() can therefore be compared with those IDs.
		ULPAdvisorPopup popup = new ULPAdvisorPopup(shell, prefStore, prefKey, project,
				new String[] {IDialogConstants.PROCEED_LABEL, IDialogConstants.CANCEL_LABEL}, 0,
				hidePopup);
		// display dialog box and return result
		return popup.open(); 
	}

	/**
	 * Whether the active build configuration supports the power advice option
	 * and the popup is not suppressed by test mode.
	 */
	private static boolean shouldDisplay(IProject project) 
	{
		IConfiguration configuration = 
			CTIProjectCoreUtils.getActiveBuildConfiguration(project);

		ITool compilerTool = ProjectCoreUtils.getTICompilerTool(
				configuration.getToolChain());

		IOption powerAdviceOption = ProjectCoreUtils.getPowerAdviceOption(compilerTool);
		// Without the --advice:power option in the active configuration, there is nothing for the
		// advisor to point to.
		if (powerAdviceOption == null) {
			// --advice:power option is not supported by active config
			return false;
		}

		// skip the popup when in non-UI JUnit tests, which does not have high level 
		// gating mechanisms in place
		if (CommonCorePlugin.inTestMode()) {
			// In test mode the popup is suppressed even for supported configurations, because
			// nothing would dismiss it.
			return false;
		}

		return true;
	}

	/**
	 * Clearing the flag here lets a later showIfNecessary schedule the popup again. Only the popup
	 * that showIfNecessary scheduled clears it.
	 */
	@Override
	public boolean close()
	{
		synchronized (ULPAdvisorPopup.class) {
			if (scheduled)
				isScheduledOrShown = false;
		}
		return super.close();
	}

	@Override
	protected Control createMessageArea(Composite composite) 
	{
		Composite messageArea = (Composite)super.createMessageArea(composite);

		//
		// Now show links after the 1st description line
		//
		new Label(messageArea, SWT.NULL);

		//
		// link to Power Options category in "build properties"
		//
		// find the ULP option category node for the active build config of the selected project
		// start at the top category nodes and search one more level deep.
		// TODO recursively search the category DAG.

		IConfiguration configuration = CTIProjectCoreUtils.getActiveBuildConfiguration(project);

		ITool compilerTool = ProjectCoreUtils.getTICompilerTool(configuration.getToolChain());

		IOptionCategory ulpCategory = null;
		for (IOptionCategory category : compilerTool.getTopOptionCategory().getChildCategories()) {
			if (ProjectCoreUtils.optionCategoryPropertiesPageNodeComposeId(category).
					equals(PROJ_PROPERTIES_ULP_CATEGORY_ID)) {
				// A top-level category whose ID is already "ULP" leaves ulpCategory null on
				// purpose: the page then sits directly under the compiler tool, which is exactly
				// the path in the no-category constant.
				break;
			}
			for (IOptionCategory category2 : category.getChildCategories()) {
				if (ProjectCoreUtils.optionCategoryPropertiesPageNodeComposeId(category2).
						equals(PROJ_PROPERTIES_ULP_CATEGORY_ID)) {
					// The parent is kept, not category2, because the node path is built as
					// "<parent ID>/ULP". The ULP segment itself is appended by the template.
					ulpCategory = category;
					break;
				}
			}
			if (ulpCategory != null) {
				break;
			}
		}

		// The path must match the tree node IDs of the build property page, or the preselection
		// flag finds no node.
		String projectPropertiesNodePath = (ulpCategory == null ?
			PROJ_PROPERTIES_NODE_PATH_ULP_ADVISOR_NO_CATEGORY :
			NLS.bind(
				PROJ_PROPERTIES_NODE_PATH_ULP_ADVISOR,
				ProjectCoreUtils.optionCategoryPropertiesPageNodeComposeId(ulpCategory)
			));

		String projectPropertiesNodePathText = ulpCategory == null ?
			NLS.bind(CCSDebugUIMessages.newCCSProjectWizard_ulpAdvisorPopup_link11,
				new String[] {isaFamily}) :
			NLS.bind(CCSDebugUIMessages.newCCSProjectWizard_ulpAdvisorPopup_link1,
				new String[] {isaFamily, ulpCategory.getName()});

		Link link1 = new Link(messageArea, SWT.NULL);
		link1.setText(projectPropertiesNodePathText);

		link1.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				try{
					// show properties dialog on the power advice category tree node
					PreferenceDialog buildPropertyDialog = 
						PreferencesUtil.createPropertyDialogOn(getShell(), project,
								PROPERTY_PAGE_ID__CCS_BUILD, null, null);

					// createPropertyDialogOn may return null when the page cannot be shown. In
					// that case the link does nothing.
					if (buildPropertyDialog != null) {
						// pass in the tree node path
						buildPropertyDialog.getShell().setData(FLAG__PRESELECT_TREE_NODE,
								projectPropertiesNodePath);
						buildPropertyDialog.open();
					}
				}
				catch (Exception ex) {
					// properties dialog display has failed; proceed without
				}									
			}
		});

		//
		// link to user guide (in prefs region for build options)
		// TODO null pointer validations

		String userGuideHelpLabelText = null;

		if (userGuideBundle != null) {
			userGuideHref = getUserGuideHref();

			// An empty or missing href falls through to the generic label that names the guide by
			// its table of contents path.
			if (userGuideHref != null &&  userGuideHref.length() > 0) {
				String helpTopicTitle = NLS.bind(USER_GUIDE_TOC_LABEL_WITH_LINK, isaFamily);
				userGuideHelpLabelText = NLS.bind(
					CCSDebugUIMessages.newCCSProjectWizard_ulpAdvisorPopup_link21,
					new String[] {helpTopicTitle});
			}
		}

		if (userGuideHelpLabelText == null) {
			// Used when no href was found. The text then describes where to find the guide instead
			// of linking to it.
			String userGuidePrefix = getUserGuidePrefix();
			String helpTopicTitle = NLS.bind(USER_GUIDE_TOC_LABEL, new String[] {
					userGuidePrefix, userGuidePrefix });
			userGuideHelpLabelText = NLS.bind(
				CCSDebugUIMessages.newCCSProjectWizard_ulpAdvisorPopup_link2,
				new String[] {helpTopicTitle});
		}

		new Label(messageArea, SWT.NULL);

		//
		// link to ULP Advisor URL
		//
		Link link3 = new Link(messageArea, SWT.NULL);
		link3.setText(
			NLS.bind(
				CCSDebugUIMessages.newCCSProjectWizard_ulpAdvisorPopup_link3,
				new String[] {URL__ULP_ADVISOR}
		));
		link3.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				try{
					// launch model-less web browser window
					IWorkbenchBrowserSupport browserSupport = 
						PlatformUI.getWorkbench().getBrowserSupport();
					IWebBrowser browser = browserSupport.getExternalBrowser();
					browser.openURL(new URL(URL__ULP_ADVISOR));
				}
				catch (Exception ex) {
					// web browser launch has failed; no other recourse
				}									
			}
		});

		new Label(messageArea, SWT.NULL);

		// click on link and open the compiler user guide in the help system.
		Link link2 = new Link(messageArea, SWT.NULL);
		link2.setText(userGuideHelpLabelText);

		link2.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				// A null href opens the general help view so that clicking the link always shows
				// something.
				if (userGuideHref != null) {
					PlatformUI.getWorkbench().getHelpSystem().displayHelpResource(userGuideHref);					
				}
				// if the specified user guide ID is not found, 
				// default does not break the flow of an interactive IDE interaction.
				else {
					PlatformUI.getWorkbench().getHelpSystem().displayHelp();					
				}
			}
		});

		return messageArea;
	}

	private String getUserGuidePrefix() 
	{
		// For ARM the guide titles start with "TI ARM", giving "TI ARM Compiler User's Guides > TI
		// ARM Optimizing C/C++ Compiler User's Guide".
		return this.isaFamily.equals(ARM_FAMILY) ? ARM_UG_PREFIX : this.isaFamily;
	}

	private String getUserGuideHref() 
	{
		String href = null;
		if (this.userGuideBundle != null) {
			try {
				URL nativePluginUrl = null;

				URL propertiesResourceUrl = userGuideBundle.getEntry(HELP_PROPERTIES);

				URL entryUrl = null;

				if (propertiesResourceUrl != null) {
					// Converted to a file URL so the properties file can be read with a plain
					// FileInputStream.
					nativePluginUrl = FileLocator.toFileURL(propertiesResourceUrl);

					if (nativePluginUrl != null) {
						Properties defaultProps = new Properties();
						try (FileInputStream in = new FileInputStream(nativePluginUrl.getPath())) {
							defaultProps.load(in);
						}

						String entry = defaultProps.getProperty(HELP_USER_GUIDE_HREF);

						if (entry != null && entry.length() > 0) {
							entryUrl = userGuideBundle.getEntry(entry);
						}

						// if entryUrl is null, then the injected "user_guide_href" property has 
						// not been found / set. look for "toc_href":
						if (entryUrl == null) {
							// Only consulted when user_guide_href is absent, empty, or names an
							// entry the bundle lacks.
							entry = defaultProps.getProperty(HELP_USER_TOC_HREF);
	
							if (entry != null && entry.length() > 0) {
								entryUrl = userGuideBundle.getEntry(entry);
							}
						}
					}
				}

				// if entryUrl is still null, then neither the injected user guide HREF, 
				// nor the help TOC HREF is available. look for the canonical CCS HREF: 
				// {ISA Family}_CGT/index.html
				if (entryUrl == null) {
					// With family "ARM" this looks up "ARM_CGT/index.html" inside the help bundle.
					String entry = NLS.bind(USER_GUIDE_PATH, new String[] {isaFamily});
					entryUrl = userGuideBundle.getEntry(entry);
				}

				if (entryUrl != null) {
					// eclipse path needs an extra "/" in front due to internal details
					href = "/" + this.userGuideBundleName + entryUrl.getPath();
				}
			}
			catch (IOException e) {
				// help system UI cannot be launched. No other recourse.
			}
		}
		return href;
	}

	/**
	 * Simplifies programming pattern to ensure a non-modal info popup is 
	 * only shown when no other popup is visible.
	 */
	private static boolean hasModalShells(Display display)
	{
		// Any of the three SWT modality bits counts. Modeless shells do not delay the popup.
		final int Modal_Mask = SWT.PRIMARY_MODAL | SWT.APPLICATION_MODAL | SWT.SYSTEM_MODAL;
		for (Shell shell : display.getShells()) {
			if (shell.isVisible() && (shell.getStyle() & Modal_Mask) != 0) {
				return true;
			}
		}
		return false;
	}
}
