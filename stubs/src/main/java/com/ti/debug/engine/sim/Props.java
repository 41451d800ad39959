/* Part of the debug server stand-in: breakpoint property trees, with one class per value kind. */
package com.ti.debug.engine.sim;

import com.ti.debug.engine.IBreakpointBooleanProperty;
import com.ti.debug.engine.IBreakpointFileProperty;
import com.ti.debug.engine.IBreakpointIntegerProperty;
import com.ti.debug.engine.IBreakpointLocation;
import com.ti.debug.engine.IBreakpointLocationProperty;
import com.ti.debug.engine.IBreakpointProperties;
import com.ti.debug.engine.IBreakpointProperty;
import com.ti.debug.engine.IBreakpointStringProperty;

import java.util.ArrayList;
import java.util.List;

public class Props implements IBreakpointProperties {
    final List<Prop> fItems = new ArrayList<>();

    Props add(Prop p) {
        fItems.add(p);
        return this;
    }

    @Override
    public int getCount() {
        return fItems.size();
    }

    @Override
    public IBreakpointProperty getItem(int index) {
        return fItems.get(index);
    }

    Props copy() {
        Props c = new Props();
        for (Prop p : fItems)
            c.add(p.copy());
        return c;
    }

    /** @return the property at the dotted path, e.g. "Debugger Response.Action", or null */
    Prop find(String path) {
        for (Prop p : fItems) {
            if (p.fName.equals(path))
                return p;
            if (path.startsWith(p.fName + ".")) {
                Prop sub = p.fChildren.find(path.substring(p.fName.length() + 1));
                if (sub != null)
                    return sub;
            }
        }
        return null;
    }

    abstract static class Prop implements IBreakpointProperty {
        final String fName;
        Props fChildren = new Props();

        Prop(String name) {
            fName = name;
        }

        Prop with(Prop child) {
            fChildren.add(child);
            return this;
        }

        public String getName() {
            return fName;
        }

        public IBreakpointProperties getSubProperties() {
            return fChildren;
        }

        abstract Prop shallowCopy();

        Prop copy() {
            Prop c = shallowCopy();
            c.fChildren = fChildren.copy();
            return c;
        }
    }

    /** A node that only groups its children. */
    static class Group extends Prop {
        Group(String name) {
            super(name);
        }

        public String getValueText() {
            return "";
        }

        Prop shallowCopy() {
            return new Group(fName);
        }
    }

    static class Str extends Prop implements IBreakpointStringProperty {
        String fValue;

        Str(String name, String value) {
            super(name);
            fValue = value;
        }

        public String getValue() {
            return fValue;
        }

        public void setValue(String value) {
            fValue = value == null ? "" : value;
        }

        public String getValueText() {
            return fValue;
        }

        Prop shallowCopy() {
            return new Str(fName, fValue);
        }
    }

    static class File extends Prop implements IBreakpointFileProperty {
        String fValue;

        File(String name, String value) {
            super(name);
            fValue = value;
        }

        public String getValue() {
            return fValue;
        }

        public void setValue(String path) {
            fValue = path == null ? "" : path;
        }

        public String getValueText() {
            return fValue;
        }

        Prop shallowCopy() {
            return new File(fName, fValue);
        }
    }

    static class Int extends Prop implements IBreakpointIntegerProperty {
        long fValue;

        Int(String name, long value) {
            super(name);
            fValue = value;
        }

        public long getValue() {
            return fValue;
        }

        public void setValue(long value) {
            fValue = value;
        }

        public String getValueText() {
            return Long.toString(fValue);
        }

        Prop shallowCopy() {
            return new Int(fName, fValue);
        }
    }

    static class Bool extends Prop implements IBreakpointBooleanProperty {
        boolean fValue;

        Bool(String name, boolean value) {
            super(name);
            fValue = value;
        }

        public boolean getValue() {
            return fValue;
        }

        public void setValue(boolean value) {
            fValue = value;
        }

        public String getValueText() {
            return Boolean.toString(fValue);
        }

        Prop shallowCopy() {
            return new Bool(fName, fValue);
        }
    }

    static class Loc extends Prop implements IBreakpointLocationProperty {
        BreakpointLocation fValue;

        Loc(String name, BreakpointLocation value) {
            super(name);
            fValue = value;
        }

        public IBreakpointLocation getValue() {
            return fValue.copy();
        }

        public void setValue(IBreakpointLocation location) {
            fValue = ((BreakpointLocation) location).copy();
        }

        public String getValueText() {
            return fValue.getText();
        }

        Prop shallowCopy() {
            return new Loc(fName, fValue.copy());
        }
    }
}
