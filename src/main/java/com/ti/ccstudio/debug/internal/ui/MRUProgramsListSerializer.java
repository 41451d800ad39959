package com.ti.ccstudio.debug.internal.ui;

import com.ti.ccstudio.debug.internal.MRUProgramsList;
import com.ti.ccstudio.debug.ui.CCSDebugUIPlugin;

import java.util.ArrayList;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * This class handles data persistence for the MRU program list
 */
public class MRUProgramsListSerializer {
    private final static String pathSerializedName = "MODULES_MRU_PATH";
    private static MRUProgramsListSerializer s_instance;

    /**
     * Lazily created singleton; synchronized so concurrent first calls share one instance.
     */
    public static synchronized MRUProgramsListSerializer instance() {
        if (s_instance == null) {
            s_instance = new MRUProgramsListSerializer();
        }

        return s_instance;
    }

    private MRUProgramsListSerializer() {
    }
	/**
	 * Read info from serialized preferences store
	 */
	public void addSerializedEntries() {
		for (int i = 0; i < MRUProgramsList.instance().getMaxEntries(); i++) {
			String maybeIndex = "";
			
			// The first key has no index suffix.
			if(i != 0) {
				// Later keys carry a dot index, so i = 2 reads "MODULES_MRU_PATH.2". store() uses
				// the same naming so entries read back in order.
				maybeIndex = "."+ (new Integer(i)).toString();
			}
			
			MRUProgramsList.SerializedData mruOutFile = getMRUStringProp(pathSerializedName+maybeIndex);
			
			// A missing key reads as an empty string, so the scan stops at the first gap and no
			// later key is read.
			if (mruOutFile.path.length() != 0) {
				// Add the out file to the MRU list if there was something serialized
				MRUProgramsList.instance().addBottom(mruOutFile);
			} else {
				// Once we hit a non-existent file path, we know that we are done
				break;			
			}
		}
		
		// If nothing was serialized, prefill the list with an empty entry
		if (MRUProgramsList.instance().mruOutFiles.size() == 0) {
			MRUProgramsList.instance().addBottom(new MRUProgramsList.SerializedData("", false, false, "0", "0", new ArrayList<String>()));
		}
	}
	
	/**
	 * Write MRU mruOutFiles to serialized preferences store
	 */
	public void store() {
		for (int i = 0; i < MRUProgramsList.instance().mruOutFiles.size(); i++) {
			String maybeIndex = "";
			
			if(i != 0) {
				maybeIndex = "."+ (new Integer(i)).toString();
			}
			setMRUStringProp(pathSerializedName+maybeIndex, MRUProgramsList.instance().mruOutFiles.get(i));
		}
	}
	   
    /**
     * Get serialized symbol data from the preferences store.
     * Handle both regular and filter-context MRU programs.
     */
    public static MRUProgramsList.SerializedData getMRUStringProp(String name) {
        IPreferenceStore ps = CCSDebugUIPlugin.getDefault().getPreferenceStore();
        String value = ps.getString(name);
        boolean isFilterContext = value.startsWith("#SYM_#");
        boolean isFilterAddSym = value.startsWith("#ADD_SYM#");
        int threadIdsI = value.indexOf("#THREAD_IDS#");
        ArrayList<String> threadIds = new ArrayList<String>();
        
        if (threadIdsI != -1) {
        	// Thread ids trail the value, each preceded by "#THREAD_IDS#". Splitting leaves an
        	// empty first element, which is skipped below. For example,
        	// "a.out#THREAD_IDS#3#THREAD_IDS#5" gives value "a.out" and ids [3, 5].
        	String[] ids = value.substring(threadIdsI).split("#THREAD_IDS#");
        	value = value.substring(0, threadIdsI);
        	
        	for (String id: ids) {
	        	if (!id.isEmpty()) {
	        		threadIds.add(id);
	        	}
        	}
        }

        if (isFilterContext || isFilterAddSym) {
            if (isFilterContext) {
                value = value.replaceFirst("#SYM_#", "");
            } else {
                value = value.replaceFirst("#ADD_SYM#", "");
            }

            // Offsets come from the first "(", "," and ")", and the path from after "path=". So
            // "(0x10,0x20) path=a.out" gives code "0x10", data "0x20" and path "a.out".
            int openParen = value.indexOf("(");
            int closeParen = value.indexOf(")");
            int comma = value.indexOf(",");
            int pathIndex = value.indexOf("path=");

            String codeOffset = value.substring(openParen + 1, comma);
            String dataOffset = value.substring(comma + 1, closeParen);
            String path = value.substring(pathIndex + 5).trim();
            return new MRUProgramsList.SerializedData(path, true, isFilterAddSym, codeOffset, dataOffset, threadIds);
        }

        return new MRUProgramsList.SerializedData(value, threadIds);
    }

    private void setMRUStringProp(String name, MRUProgramsList.SerializedData value) {
        IPreferenceStore ps = CCSDebugUIPlugin.getDefault().getPreferenceStore();
        ps.putValue(name, value.toString());
    }
}
