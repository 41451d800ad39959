package com.ti.ccstudio.debug.ui.memoryView;

import com.ti.ccstudio.debug.service.contexts.ApplicationDMContext;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.ui.CCSDebugUIPlugin;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

/**
 * This class contains various helpers to access/update the view configuration.
 */
public class MemoryViewManager implements DsfSession.SessionEndedListener {

  /**
   * Helper instance for common access.
   */
  public static final MemoryViewManager INSTANCE = new MemoryViewManager();
  public static final String DEFAULT_DISPLAY_FORMAT_ID =
    "com.ti.ccstudio.debug.ui.displayFormats";

  /**
   * Joins the thread display name and the memory page into one key, e.g. name "T1" and page 2 give
   * "T1" + SEPARATOR + "2". The in-memory cache and the map saved in the launch configuration use
   * the same key format.
   */
  public static final String SEPARATOR = "@##separator##@";

  /**
   * A map from "thread display name + separator + memory page" to the default display format name.
   */
  private Map<String, String> defaultDisplayFormat = 
      Collections.synchronizedMap(new HashMap<String, String>());

  /**
   * Initializes the manager. Registers for the end of DSF sessions.
   */
  public void initialize() {
    // Registering lets sessionEnded drop the cached formats. dispose() must be called to
    // unregister.
    DsfSession.addSessionEndedListener(this);
  }

  /**
   * Disposes the manager.
   */
  public void dispose() {
    DsfSession.removeSessionEndedListener(this);
  }

  /**
   * Clears all cached default display formats.
   * This method is called when a DSF session ends.
   * 
   * @param session debug session that has ended   
   */
  @Override
  public void sessionEnded(DsfSession session) {
    // Any ended session clears the whole cache, not just that session's threads. Later lookups
    // reload the entries from the launch configuration.
    synchronized (defaultDisplayFormat) {
      defaultDisplayFormat.clear();
    }
  }

  /**
   * Sets the default display format for a memory page of a thread and stores it
   * in the launch configuration.
   * 
   * @param tdm the thread context
   * @param memoryPage the memory page
   * @param displayFormatName the default display format name
   */
  public void setDefaultDisplayFormat(ThreadDMContext tdm, int memoryPage, String displayFormatName) {
    // Nothing to store without a thread context.
    if (tdm == null)
      return;

    synchronized (defaultDisplayFormat) {
      // This key must be built exactly as in getDefaultDisplayFormat, or lookups miss it.
      defaultDisplayFormat.put(tdm.getDisplayName() + MemoryViewManager.SEPARATOR + memoryPage,
          displayFormatName);
      ILaunchConfiguration config = getLaunchConfiguration(tdm);
      if (config != null) {
        try {
          ILaunchConfigurationWorkingCopy wc = config.getWorkingCopy();
          if (wc != null) {
            // The whole cached map is written over the stored one, so entries for other threads and
            // pages are saved along with this one, and stored entries that the cache lost when a
            // session ended are kept. The lock keeps the map unchanged while it is stored.
            Map<String, String> stored = new HashMap<String, String>(
                wc.getAttribute(DEFAULT_DISPLAY_FORMAT_ID, Collections.<String, String>emptyMap()));
            stored.putAll(defaultDisplayFormat);
            wc.setAttribute(DEFAULT_DISPLAY_FORMAT_ID, stored);
            config = wc.doSave();
          }
        }
        catch (CoreException e) {
          CCSDebugUIPlugin.log(e);
        }
      }
    }
  }

  /**
   * Returns the default display format for a memory page of a thread,
   * falling back to the formats stored in the launch configuration.
   * 
   * @param tdm the thread context
   * @param memoryPage the memory page
   * @return the default display format
   */
  public String getDefaultDisplayFormat(ThreadDMContext tdm, int memoryPage) {
    if (tdm == null) {
      return null;
    }

    String displayFormatName = null;
    synchronized (defaultDisplayFormat) {
      displayFormatName =
        defaultDisplayFormat.get(tdm.getDisplayName() + MemoryViewManager.SEPARATOR + memoryPage);
      // A blank cached name counts as missing and triggers a reload from the launch configuration.
      if (displayFormatName == null || displayFormatName.trim().length() == 0) {
        ILaunchConfiguration config = getLaunchConfiguration(tdm);
        // Any failure while reading the configuration is ignored, and the cached value, possibly
        // null, is returned.
        try {
          if (config != null) {
            Map<String, String> map =
              config.getAttribute(DEFAULT_DISPLAY_FORMAT_ID, (Map) null);
            if (map != null) {
              // Stored entries are merged into the cache and replace cached values under the same
              // key.
              defaultDisplayFormat.putAll(map);
              displayFormatName =
                defaultDisplayFormat.get(tdm.getDisplayName() + MemoryViewManager.SEPARATOR +
                  memoryPage);
            }
          }
        }
        catch (Exception e) {
          // Ignore.
        }
      }
    }
    // Null when neither the cache nor the launch configuration has an entry, or when reading the
    // configuration failed.
    return displayFormatName;
  }

  /**
   * Null when the thread has no ApplicationDMContext ancestor or that context has no launch.
   */
  private ILaunchConfiguration getLaunchConfiguration(ThreadDMContext threadContext)
    {
    if (threadContext != null) {
      ApplicationDMContext applicationDMContext =
        DMContexts.getAncestorOfType(threadContext,
          ApplicationDMContext.class);
      if (applicationDMContext != null && applicationDMContext.launch != null) {
        return applicationDMContext.launch.getLaunchConfiguration();
      }
    }
    return null;
  }
}
