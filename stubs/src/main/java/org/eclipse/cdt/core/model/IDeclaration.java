/* Stand-in for CDT's IDeclaration: a declaration in a C source file. */
package org.eclipse.cdt.core.model;

public interface IDeclaration {
	ICProject getCProject();
}
