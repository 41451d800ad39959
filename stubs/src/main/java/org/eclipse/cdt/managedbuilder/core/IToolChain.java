/* Stand-in for CDT's IToolChain: the tools of a managed-build configuration. */
package org.eclipse.cdt.managedbuilder.core;

public interface IToolChain extends IBuildObject {
	ITool[] getTools();
}
