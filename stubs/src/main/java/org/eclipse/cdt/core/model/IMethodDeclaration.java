/* Stand-in for CDT's IMethodDeclaration: a method declaration in a C++ source file. */
package org.eclipse.cdt.core.model;

public interface IMethodDeclaration extends IFunctionDeclaration {
}
