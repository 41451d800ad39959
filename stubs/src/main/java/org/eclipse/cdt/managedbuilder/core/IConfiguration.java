/* Stand-in for CDT's IConfiguration: a managed-build configuration of a project. */
package org.eclipse.cdt.managedbuilder.core;

public interface IConfiguration extends IBuildObject {
	IToolChain getToolChain();
}
