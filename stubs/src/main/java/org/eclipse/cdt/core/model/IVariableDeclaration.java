/* Stand-in for CDT's IVariableDeclaration: a variable declaration in a C source file. */
package org.eclipse.cdt.core.model;

public interface IVariableDeclaration extends IDeclaration {
}
