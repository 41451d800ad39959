/* Stand-in for CDT's CModelException: a failure while reading the C model. */
package org.eclipse.cdt.core.model;

import org.eclipse.core.runtime.CoreException;

public class CModelException extends CoreException {
	private static final long serialVersionUID = 1L;

	public CModelException(CoreException cause) {
		super(cause.getStatus());
	}
}
