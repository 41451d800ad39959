package com.ti.ccstudio.debug.ui.internal.target.config;

import com.ti.ccstudio.debug.ui.CCSDebugUIPlugin;
import com.ti.ccstudio.system.setup.HardwareDbException;
import com.ti.ccstudio.system.setup.ISystemSetupComponent;
import com.ti.ccstudio.system.setup.SystemSetupWriter;
import com.ti.ccstudio.system.setup.internal.ConfigElementType;
import com.ti.ccstudio.system.setup.internal.TargetConfigurationManager;
import com.ti.ccstudio.system.setup.ui.util.TargetConfigUtils;

import java.util.ArrayList;
import java.util.HashSet;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 *
 * Data contains a tree structure for representing TConf components.
 *
 * The data in this class does NOT do any filtering itself. This class is used
 * to represent what exists in the database.
 */
public class TargetData implements ITreeContentProvider
{
	private TargetObject invisibleRoot;

	/**
	 * A listener added twice is notified once, and notification order is unspecified.
	 */
	private HashSet<TargetDataChangeListener> listeners = new HashSet<TargetDataChangeListener>();

	private String targetDBPath = ""; //$NON-NLS-1$

	/**
	 * Create Data object using the default system configuration
	 * path.
	 */
	public TargetData()
	{
		targetDBPath = TargetConfigurationManager.INSTANCE.getDefaultConfigFile().toOSString();
		// initialize fires dataChanged before any caller can add a listener, so that first event
		// reaches no one.
		initialize();
	}

	/**
	 * Create Data object using the input system configuration path.
	 * @param configPath path used to populate tree data
	 */
	public TargetData(String configPath)
	{
		targetDBPath = configPath;
		initialize();
	}

	public interface TargetDataChangeListener
	{
		public void dataChanged();
	}

	public void addChangeListener(TargetDataChangeListener listener)
	{
		listeners.add(listener);
	}

	public void removeChangeListener(TargetDataChangeListener listener)
	{
		listeners.remove(listener);
	}

	private void fireDataChanged()
	{
		for (TargetDataChangeListener listener : listeners)
		{
			listener.dataChanged();
		}
	}

	/**
	 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer,
	 *      java.lang.Object, java.lang.Object)
	 */
	public void inputChanged(Viewer v, Object oldInput, Object newInput)
	{
	}

	/**
	 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
	 */
	public void dispose()
	{
	}

	/**
	 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(Object)
	 */
	public Object[] getElements(Object parent)
	{
		if (parent instanceof TargetObject)
		{
			return getChildren(parent);
		}

		// Shares this object's lock with any other synchronized access to the tree.
		synchronized (this)
		{
			return getChildren(invisibleRoot);
		}
	}

	/**
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(Object)
	 */
	public Object getParent(Object child)
	{
		if (child instanceof TargetObject)
		{
		    return ((TargetObject)child).getParent();
		}
		return null;
	}

	/**
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(Object)
	 */
	public Object[] getChildren(Object parent)
	{
		if (parent instanceof TargetObject)
		{
		    return ((TargetObject)parent).getChildren();
		}
		return new Object[0];
	}

	/**
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(Object)
	 */
	public boolean hasChildren(Object parent)
	{
		if (parent instanceof TargetObject)
		{
		    return ((TargetObject)parent).hasChildren();
		}
		return false;
	}

	public String getConfigPath() {
		return targetDBPath;
	}

	/**
	 * Return the root of the tree data.  Note that this is invisble.  Components
	 * descend from this root.
	 * 
	 * @return root of tree
	 */
	public TargetObject getRoot()
	{
		return invisibleRoot;
	}

   /**
    * Builds the tree from the system configuration at targetDBPath.
    */
	private void initialize()
	{
		// The root always exists, even for an empty path, so getRoot never returns null. Its
		// SYSTEM type keeps it out of getFullPath results.
		invisibleRoot = new TargetObject("", ConfigElementType.SYSTEM); //$NON-NLS-1$

        // An empty or null path leaves an empty tree, and no change event is fired.
        if ((targetDBPath == null) || (targetDBPath.length() == 0))
        {
            return;
        }

		// A database error is logged; any nodes already added stay, and the change event still fires.
		try
		{
			ISystemSetupComponent root = SystemSetupWriter.getInstance().
					getSystemSetupRootComponent(targetDBPath);
			addChildren(invisibleRoot, root);
		}
		catch (HardwareDbException e)
		{
			CCSDebugUIPlugin.log(e);
		}

		fireDataChanged();
	}

	private void addChildren(TargetObject treeObject, ISystemSetupComponent setupComponet)
	{
		ArrayList<ISystemSetupComponent> dbChildren = setupComponet.getChildren();

		// Null children are treated as a leaf.
		if (dbChildren == null)
			return;

		for (ISystemSetupComponent dbChild : dbChildren)
		{
			String name = dbChild.getName();
			// The node type comes from the component's icon descriptor.
			ConfigElementType type = TargetConfigUtils.getTypeFromDBDescription(dbChild.getIconDescriptor());

			TargetObject treeChild = new TargetObject(name, type);
			treeObject.addChild(treeChild);

			addChildren(treeChild, dbChild);
		}
	}
}
