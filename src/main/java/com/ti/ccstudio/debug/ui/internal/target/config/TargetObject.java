package com.ti.ccstudio.debug.ui.internal.target.config;

import com.ti.ccstudio.system.setup.internal.ConfigElementType;

import java.util.ArrayList;

/**
 * Represents an object in the target configuration which 
 * can be added to a tree view.
 */
public class TargetObject
{
	private String name;
	private TargetObject parent;
	private ConfigElementType type = null;
	private ArrayList<TargetObject> children;

	private boolean visible = true;

	public TargetObject(String name, ConfigElementType type)
	{
		this.name = name;
		this.type = type;

		// A small initial capacity, since most nodes have few children.
		children = new ArrayList<TargetObject>(2);
	}

	/**
	 * Only name and type are copied. Parent, children and visibility are not carried over.
	 */
	public TargetObject copyWithoutChildren()
	{
	    return new TargetObject(name, type);
	}

	public String getName()
	{
		return name;
	}

	public void setParent(TargetObject parent)
	{
		this.parent = parent;
	}

	public TargetObject getParent()
	{
		return parent;
	}

	public boolean getVisible()
	{
	    return visible;
	}

	/**
	 * Make the target object visible if value is true.
	 * If value is set to false the TargetObject will become invisible.
	 *
	 * @param value new visibility
	 */
	public void setVisible(boolean value)
    {
        visible = value;
    }

	@Override
	public String toString()
	{
	    return getName();
	}

	public Object getAdapter(Class key)
	{
		return null;
	}

	/**
	 * Return true if this object is debuggable.  Default is false.
	 * Override to provide more specific behavior.
	 *
	 * @return supports debug
	 */
	public boolean isDebuggable()
	{
		return false;
	}

	public ConfigElementType getType()
	{
		return type;
	}

	public void addChild(TargetObject child)
	{
		// This node becomes the parent, but the child is not removed from any earlier parent's
		// list.
		children.add(child);
		child.setParent(this);
	}

	public void removeChild(TargetObject child)
	{
		children.remove(child);
		// The parent is cleared even when the object was not a child of this node.
		child.setParent(null);
	}

    /**
     * Optimal calling patter is for the client to call this and hold a local copy.  This method is implemented with
     * the assumption that changing the children is not a common operation.
     * 
     * @return copy of the list of all children
     */
	public TargetObject[] getChildren()
	{
		// A new array on every call, so changing it does not affect the tree.
		return children.toArray(new TargetObject[children.size()]);
	}

	public boolean hasChildren()
	{
		if (children.size() > 0)
		{
			return true;
		}

		return false;
	}

	public String getFullPath()
	{
		// Names from below the SYSTEM node are joined with "/", e.g. SYSTEM > "Board" > "CPU"
		// gives "Board/CPU". A node without a parent returns only its own name.
		if (parent == null || parent.type == ConfigElementType.SYSTEM)
			return name;

		return parent.getFullPath() + "/" + name;  //$NON-NLS-1$
	}
}
