/* Stand-in for CDT's IDMVMContext: a view-model element (e.g. in the Debug view) wrapping a DSF data-model context. */
package org.eclipse.cdt.dsf.ui.viewmodel.datamodel;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.core.runtime.IAdaptable;

public interface IDMVMContext extends IAdaptable {
	IDMContext getDMContext();
}
