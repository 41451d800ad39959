package com.ti.ccstudio.debug.ui.commands.propertytester;

import com.ti.ccstudio.debug.launch.CCSLaunch;

import org.eclipse.core.expressions.PropertyTester;

public class FlashTester extends PropertyTester {

    @Override
    public boolean test(Object receiver, String property,
            Object[] args, Object expectedValue) {
        //Button is enabled if no CCS active launch exist (ex. : at startup, after a project import, after a clean..etc)
        //Or if a launch exist and it is not in debug mode (it can be run like)
        CCSLaunch launch = CCSLaunch.getActiveCCSLaunch();
        // Returns false only when an active launch exists and its mode is anything other than
        // "run"; property, args and expectedValue are never consulted.
        if (launch != null && !launch.getLaunchMode().equals("run"))
        {
            return false;
        }
        return true;
    }

}
