/*
 * Stand-in for the project model's core utilities: a project's settings and its active build
 * configuration, made from the settings (there is no managed build here).
 */
package com.ti.common.project.core.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionCategory;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;

public class CTIProjectCoreUtils {
    /** The project settings' node, stored in the project's ".settings/com.ti.ccstudio.project.prefs". */
    public static final String SETTINGS_NODE = "com.ti.ccstudio.project"; //$NON-NLS-1$
    /** Setting: the options the project's compiler offers, separated by blanks, e.g. "--advice:power". */
    public static final String COMPILER_OPTIONS = "compilerOptions"; //$NON-NLS-1$
    public static final String COMPILER_TOOL_ID = "com.ti.ccstudio.buildDefinitions.baseCompilerTool"; //$NON-NLS-1$
    /** Options whose command starts with this are grouped in the compiler's "ULP" category. */
    public static final String POWER_ADVICE = "--advice:power"; //$NON-NLS-1$

    /** A project setting; null if unset or the project is not open. */
    public static String getProjectSetting(IProject project, String key) {
        if (project == null || !project.isAccessible())
            return null;
        // A project added with its files (as an import adds it) knows its settings file only once its
        // refresh has run; until then the file is read from disk.
        IFile file = project.getFile(".settings/" + SETTINGS_NODE + ".prefs"); //$NON-NLS-1$ //$NON-NLS-2$
        if (!file.exists() && file.getLocation() != null && file.getLocation().toFile().isFile()) {
            Properties settings = new Properties();
            try (InputStream in = new FileInputStream(file.getLocation().toFile())) {
                settings.load(in);
            } catch (IOException e) {
                return null;
            }
            return settings.getProperty(key);
        }
        return new ProjectScope(project).getNode(SETTINGS_NODE).get(key, null);
    }

    /**
     * The project's build configuration "Debug": a tool chain with one compiler tool whose options
     * are those of the COMPILER_OPTIONS setting.
     */
    public static IConfiguration getActiveBuildConfiguration(IProject project) {
        String options = getProjectSetting(project, COMPILER_OPTIONS);
        Category top = new Category(COMPILER_TOOL_ID + ".category", "Compiler", null); //$NON-NLS-1$ //$NON-NLS-2$
        Tool compiler = new Tool(COMPILER_TOOL_ID, "Compiler", top); //$NON-NLS-1$
        Category ulp = null;
        for (String command : options == null ? new String[0] : options.trim().split("\\s+")) { //$NON-NLS-1$
            if (command.isEmpty())
                continue;
            Category category = top;
            if (command.startsWith(POWER_ADVICE)) {
                if (ulp == null)
                    ulp = new Category(COMPILER_TOOL_ID + ".category.ULP", "ULP Advisor", top); //$NON-NLS-1$ //$NON-NLS-2$
                category = ulp;
            }
            compiler.options.add(new Option(command, category));
        }
        IToolChain chain = new ToolChain(project.getName() + ".toolchain", compiler); //$NON-NLS-1$
        return new Configuration(project.getName() + ".Debug", chain); //$NON-NLS-1$
    }

    private static class Obj implements IBuildObject {
        private final String id, name;

        Obj(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    private static class Configuration extends Obj implements IConfiguration {
        private final IToolChain chain;

        Configuration(String id, IToolChain chain) {
            super(id, "Debug"); //$NON-NLS-1$
            this.chain = chain;
        }

        public IToolChain getToolChain() {
            return chain;
        }
    }

    private static class ToolChain extends Obj implements IToolChain {
        private final ITool[] tools;

        ToolChain(String id, ITool... tools) {
            super(id, id);
            this.tools = tools;
        }

        public ITool[] getTools() {
            return tools;
        }
    }

    private static class Tool extends Obj implements ITool {
        final List<IOption> options = new ArrayList<IOption>();
        private final IOptionCategory top;

        Tool(String id, String name, IOptionCategory top) {
            super(id, name);
            this.top = top;
        }

        public IOption[] getOptions() {
            return options.toArray(new IOption[0]);
        }

        public IOptionCategory getTopOptionCategory() {
            return top;
        }
    }

    private static class Category extends Obj implements IOptionCategory {
        private final Category owner;
        private final List<IOptionCategory> children = new ArrayList<IOptionCategory>();

        Category(String id, String name, Category owner) {
            super(id, name);
            this.owner = owner;
            if (owner != null)
                owner.children.add(this);
        }

        public IOptionCategory[] getChildCategories() {
            return children.toArray(new IOptionCategory[0]);
        }

        public IOptionCategory getOwner() {
            return owner;
        }
    }

    private static class Option extends Obj implements IOption {
        private final IOptionCategory category;

        Option(String command, IOptionCategory category) {
            super(command, command);
            this.category = category;
        }

        public IOptionCategory getCategory() {
            return category;
        }
    }
}
