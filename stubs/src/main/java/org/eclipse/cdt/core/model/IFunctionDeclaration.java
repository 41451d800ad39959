/* Stand-in for CDT's IFunctionDeclaration: a function declaration in a C source file. */
package org.eclipse.cdt.core.model;

public interface IFunctionDeclaration extends IDeclaration {
}
