/*
 * Stand-in for the project model's utilities. A project is a debugger project when its settings
 * (node com.ti.ccstudio.project of its project-scoped preferences) name an ISA: keys "isa"
 * (e.g. TMS320C28XX), "device", "codegenVersion" and "compilerOptions".
 */
package com.ti.ccstudio.project.core.util;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionCategory;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.core.resources.IProject;

public class ProjectCoreUtils {
    public static final String ISA = "isa", DEVICE = "device", CODEGEN_VERSION = "codegenVersion"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    public static boolean isCCSProject(IProject project) {
        return CTIProjectCoreUtils.getProjectSetting(project, ISA) != null;
    }

    /** The project's ISA; null if the project has none set. */
    public static ISAFamily getISAFamily(IProject project) {
        String isa = CTIProjectCoreUtils.getProjectSetting(project, ISA);
        return isa == null ? null : new ISAFamily(isa);
    }

    /** The project's device; null if the project has no ISA set. */
    public static Device getDevice(IProject project) {
        ISAFamily isa = getISAFamily(project);
        return isa == null ? null : new Device(CTIProjectCoreUtils.getProjectSetting(project, DEVICE), isa);
    }

    /** The version of the project's code generation tools; 0.0.0 if unset. */
    public static Version getCodegenVersion(IProject project) {
        String version = CTIProjectCoreUtils.getProjectSetting(project, CODEGEN_VERSION);
        return new Version(version == null ? "0" : version); //$NON-NLS-1$
    }

    public static ITool getTICompilerTool(IToolChain toolChain) {
        for (ITool tool : toolChain.getTools())
            if (CTIProjectCoreUtils.COMPILER_TOOL_ID.equals(tool.getId()))
                return tool;
        return null;
    }

    /** The compiler's power advice option (--advice:power); null if the compiler has none. */
    public static IOption getPowerAdviceOption(ITool compilerTool) {
        if (compilerTool != null)
            for (IOption option : compilerTool.getOptions())
                if (option.getId().startsWith(CTIProjectCoreUtils.POWER_ADVICE))
                    return option;
        return null;
    }

    /** The id of the category's node in the build property page: the last segment of its id, e.g. "ULP". */
    public static String optionCategoryPropertiesPageNodeComposeId(IOptionCategory category) {
        String id = category.getId();
        return id.substring(id.lastIndexOf('.') + 1);
    }
}
