package com.ti.ccstudio.debug.ui.internal.target.config;

import com.ti.ccstudio.system.setup.internal.ConfigElementType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Tree content provider that shows only nodes whose type is in showTypes. A shown node below
 * hidden ones is attached to its nearest shown ancestor. mirror maps each copy back to its source
 * node.
 */
public class FilteredTargetData implements ITreeContentProvider
{
	private TargetObject filteredRoot;

	private TargetData targetData;

	private Set<ConfigElementType> showTypes;

	public FilteredTargetData(TargetData targetData, Set<ConfigElementType> showTypes)
	{
		this.targetData = targetData;
		this.showTypes = showTypes;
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
		// A TargetObject is a node inside the tree. Anything else is the viewer input.
		if (parent instanceof TargetObject)
		{
			return getChildren(parent);
		}

		// The filtered tree is built once, on the first input call, and later inputs reuse it. The
		// lock keeps concurrent first calls from building it twice.
		synchronized (this)
		{
			if (filteredRoot == null)
			{
				initialize(parent);
			}

			return getChildren(filteredRoot);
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

   /**
	* Initializes this content provider for the given input.
	* @param input 	The viewer input.
	*/
	private void initialize(Object input)
	{
		// force the data into its tree model; this is what the root will now get set to
		targetData.getElements(input);

		// filter that data for supported items
		filter();
	}

	/**
	 * Analyze the complete data set and pull out all items whose
	 * type is one of the types to show.
	 * Replaces filteredRoot with the new data set.
	 */
    void filter()
	{
        TargetObject dataRoot = targetData.getRoot();
		// The root is always copied, whatever its type.
		filteredRoot = dataRoot.copyWithoutChildren();
		// A fresh map on every rebuild, so copies from an older tree no longer resolve.
		mirror = new HashMap<TargetObject, TargetObject>();
        mirror.put(filteredRoot, dataRoot);
		filter(dataRoot, filteredRoot);
	}

    private HashMap<TargetObject, TargetObject> mirror;

    /**
     * Pull items out of src and only place the filtered data into tgt.  This is done using type value
     * @param src source object whose children are filtered
     * @param tgt target object receiving the filtered copies
     */
    void filter(TargetObject src, TargetObject tgt)
    {
        for (TargetObject child : src.getChildren())
		{
		    // A hidden node's subtree is still searched. For A(shown) > B(hidden) > C(shown) the
		    // result is A > C.
		    boolean copy = showTypes.contains(child.getType());

			if (copy)
			{
			    TargetObject childCopy = child.copyWithoutChildren();
			    tgt.addChild(childCopy);
			    mirror.put(childCopy, child);

				// copyWithoutChildren carries only name and type, so visibility is copied here.
				childCopy.setVisible(child.getVisible());
				// check this object for children
				filter(child, childCopy);
			}
			else
			{
				// object type not shown so don't add to data tree
				// check children, but in reference to current target parent
				filter(child, tgt);
			}
		}
    }

    public TargetData getTargetData()
    {
        return targetData;
    }

    /**
     * Return the mirrored target object.  Mapping is 1 - 1 from mirror to sources.
     * 
     * @param imageTarget the mirror used as the index into the hash
     * @return the source object.  can be null
     */
    public TargetObject getMirror(TargetObject imageTarget)
    {
    	// Null until filter has run at least once.
    	if (mirror == null)
    	{
    		return null;
    	}
    	
    	return mirror.get(imageTarget);
    }
    
    /**
     * Return all objects whose type is contained within ofTypes.
     * 
     * @param ofTypes allowed object types
     * @return list of objects
     */
    public TargetObject[] getObjectsOfTypes(Set<ConfigElementType> ofTypes)
    {
    	HashSet<TargetObject> all = new HashSet<TargetObject>();
    	
    	// With no filtered tree yet, the result is an empty array.
    	addObjectsOfTypes(all, ofTypes, filteredRoot);
    	
    	return all.toArray(new TargetObject[0]);
    }
    
    private static void addObjectsOfTypes(HashSet<TargetObject> all, 
    		                              Set<ConfigElementType> ofTypes, 
    		                              TargetObject parent)
    {
    	if (parent == null)
    	{
    		return;
    	}
    	
    	// The starting node is included too when its type matches.
    	if (ofTypes.contains(parent.getType()))
    	{
    		all.add(parent);
    	}
    	
    	for (TargetObject child: parent.getChildren())
    	{
    		addObjectsOfTypes(all, ofTypes, child);
    	}
    }
}
