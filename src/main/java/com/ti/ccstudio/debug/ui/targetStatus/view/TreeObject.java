package com.ti.ccstudio.debug.ui.targetStatus.view;

import com.ti.ccstudio.debug.ui.targetStatus.TargetStatusInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A node of the Target Status view: a component of the target configuration or one of a core's
 * indicators.
 */
public class TreeObject
{
    public enum Type
    {
        UNKNOWN, LAUNCH, SYSTEM, CONNECTION, BOARD, CPU, SUBPATH, INDICATOR, STACKFRAME
    }

    /** The data of the open Target Status view; status info is looked up in it. */
    static volatile TargetData targetData;

    private final String name;
    private final Type type;
    private String iconName;
    private final String id;
    private final boolean visible;
    private TreeObject parent;
    private final List<TreeObject> children = new CopyOnWriteArrayList<TreeObject>();

    /**
     * @param id the full path name of the core the node belongs to
     */
    public TreeObject(String name, Type type, String id, boolean visible)
    {
        this.name = name;
        this.type = type;
        this.id = id;
        this.visible = visible;
    }

    /**
     * A component of the target configuration; a core's id is its board's name, a slash and its
     * own name.
     */
    public TreeObject(String name, Type type, String iconName, String boardName, boolean visible)
    {
        this(name, type, type == Type.CPU && boardName != null ? boardName + "/" + name : boardName, visible); //$NON-NLS-1$
        this.iconName = iconName;
    }

    /** The type whose name is the component's icon name ("cpu", "board", ...). */
    public static Type getTypeForIcon(String iconName)
    {
        for (Type type : Type.values())
        {
            if (type.name().equalsIgnoreCase(iconName))
            {
                return type;
            }
        }
        return Type.UNKNOWN;
    }

    /** The status indicators of the core this node stands for; empty for other nodes. */
    public TargetStatusInfo[] getStatusInfo()
    {
        TargetData data = targetData;
        return data == null || id == null ? null : data.getTargetStatusInfo(id, type);
    }

    public void addChild(TreeObject child)
    {
        children.add(child);
        child.parent = this;
    }

    public TreeObject[] getChildren()
    {
        return children.toArray(new TreeObject[0]);
    }

    public boolean hasChildren()
    {
        return !children.isEmpty();
    }

    public TreeObject getParent()
    {
        return parent;
    }

    public String getName()
    {
        return name;
    }

    public Type getType()
    {
        return type;
    }

    public String getIconName()
    {
        return iconName;
    }

    public String getId()
    {
        return id;
    }

    public boolean isVisible()
    {
        return visible;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
