/*
 * Holds the plug-in's translatable texts. When the class loads, NLS fills each public static
 * String field from the bundle entry whose key equals the field's name, taking the file for the
 * current locale. Callers read the fields directly; the class is never instantiated.
 */
package com.ti.ccstudio.debug.ui;

import org.eclipse.osgi.util.NLS;

/** The plug-in's translatable texts, read from CCSDebugUIMessages.properties. */
public class CCSDebugUIMessages extends NLS {
	/**
	 * Base name of the bundle: NLS looks for CCSDebugUIMessages.properties and its locale variants
	 * in this package, so moving or renaming that file means changing this string.
	 */
	private static final String BUNDLE_NAME = "com.ti.ccstudio.debug.ui.CCSDebugUIMessages"; //$NON-NLS-1$

	/**
	 * Each field's name must match a key in the properties file exactly, case included. A field
	 * whose key is missing gets NLS's missing message text instead of failing, and renaming a
	 * field without its key has the same effect.
	 */
	public static String AddSymbolsHandler_dialog_title;
	public static String AddSymbolsHandler_error_dialog_title;
	public static String ConfigureReferenceBuffer_dialog_CaptureDate;
	public static String ConfigureReferenceBuffer_dialog_EndAddress;
	public static String ConfigureReferenceBuffer_dialog_StartAddress;
	public static String ConfigureReferenceBuffer_dialog_description;
	public static String ConfigureReferenceBuffer_dialog_title;
	public static String ContextMenu_currentSelction_label;
	public static String ContextMenu_visibleCells_label;
	public static String CopyToClipboard_err_msg1;
	public static String CopyToMemory_err_msg1;
	public static String Disassembly_style_dialog_message;
	public static String Disassembly_style_dialog_title;
	public static String LoadProgramHandler_dialog_title;
	public static String LoadProgramHandler_error_dialog_title;
	public static String LoadSymbolsHandler_dialog_title;
	public static String LoadSymbolsHandler_error_dialog_title;
	public static String MemoryDumper_dialog_FillData;
	public static String MemoryDumper_dialog_Length1;
	public static String MemoryDumper_dialog_MemoryPage;
	public static String MemoryDumper_dialog_StartAddress;
	public static String MemoryDumper_dialog_TypeSize;
	public static String MemoryDumper_dialog_errorLabel;
	public static String MemoryDumper_operation_error;
	public static String MemoryFill_dialog_title;
	public static String MemorySave_Destination_Info_Msg;
	public static String MemorySave_dialog_title;
	public static String MemoryView_instance_title;
	public static String MessageBox_doNotShowAgain;
	public static String PatchAssembly_enter_instr;
	public static String PatchAssembly_invalid_address;
	public static String RenameMemoryTab_Dialog_title;
	public static String RenameMemoryTab_text_field_label;
	public static String ShowVirtualPhysicalMemoryView_action_id;
	public static String SyncGroupPopup_link;
	public static String SyncGroupPopup_link_message;
	public static String SyncGroupPopup_message;
	public static String SyncGroupPopup_title;
	public static String VerifyProgramHandler_dialog_title;
	public static String VerifyProgramHandler_error_dialog_title;
	/**
	 * These fields start with a lower-case letter; the keys in the properties file must be spelled
	 * the same way.
	 */
	public static String connectionDiagnosticDelegate_connectStatusFinishButton;
	public static String connectionDiagnosticDelegate_connectStatusMessage1;
	public static String connectionDiagnosticDelegate_connectStatusMessage2;
	public static String connectionDiagnosticDelegate_createCcxmlFailed;
	public static String connectionDiagnosticDelegate_identifyConnectStatusTitle;
	public static String connectionDiagnosticDelegate_verifyConnectStatusTitle;
	public static String connectionDiagnosticDelegate_verifyConnectionEnd;
	public static String connectionDiagnosticDelegate_verifyConnectionExecuteCommand;
	public static String connectionDiagnosticDelegate_verifyConnectionResult;
	public static String connectionDiagnosticDelegate_verifyConnectionStart;
	public static String newCCSProjectWizard_ulpAdvisorPopup_link1;
	public static String newCCSProjectWizard_ulpAdvisorPopup_link11;
	public static String newCCSProjectWizard_ulpAdvisorPopup_link2;
	public static String newCCSProjectWizard_ulpAdvisorPopup_link21;
	public static String newCCSProjectWizard_ulpAdvisorPopup_link3;
	public static String newCCSProjectWizard_ulpAdvisorPopup_message;
	public static String newCCSProjectWizard_ulpAdvisorPopup_title;

	static {
		// Runs once, on first use of the class, so every field is filled before any caller can
		// read it. The fields are not final because NLS assigns them by reflection.
		NLS.initializeMessages(BUNDLE_NAME, CCSDebugUIMessages.class);
	}

	/**
	 * Private so the class is used only through its static fields.
	 */
	private CCSDebugUIMessages() {
	}
}
