package com.ti.ccstudio.debug.memoryserver;

import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;

import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.debug.core.model.IMemoryBlockRetrieval;

/**
 * Gives a core's DSF contexts (and so the core's Debug view elements) the memory block retrieval
 * of the core.
 */
public class MemoryBlockRetrievalAdapterFactory implements IAdapterFactory {

	@Override
	public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
		ThreadDMContext thread = adaptableObject instanceof IDMContext
				? DMContexts.getAncestorOfType((IDMContext) adaptableObject, ThreadDMContext.class) : null;
		return thread == null || adapterType != IMemoryBlockRetrieval.class ? null
				: adapterType.cast(MemoryBlockRetrieval.getRetrieval(thread));
	}

	@Override
	public Class<?>[] getAdapterList() {
		return new Class<?>[] { IMemoryBlockRetrieval.class };
	}
}
