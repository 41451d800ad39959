/*
 * Answers the canLaunchSelectedFile property test, returning true only when the receiver is a List
 * holding exactly one ITargetConfigurationFile; any other property name or receiver type gives
 * false.
 */
package com.ti.ccstudio.debug.ui.commands.propertytester;

import com.ti.ccstudio.system.setup.internal.ITargetConfigurationFile;

import java.util.List;

import org.eclipse.core.expressions.PropertyTester;

public class TargetConfigurationFileTester extends PropertyTester {

    //Exactly one item is selected and it is a target configuration file
    @Override
    public boolean test(Object receiver, String property,
            Object[] args, Object expectedValue) {

        if ("canLaunchSelectedFile".equals(property) && receiver instanceof List)
        {
            List<?> list = (List<?>) receiver;
            // Empty and multi-item selections fall through to false.
            if (list.size() == 1)
            {
                Object item = list.get(0);
                return item instanceof ITargetConfigurationFile;
            }

        }

        return false;
    }

}
