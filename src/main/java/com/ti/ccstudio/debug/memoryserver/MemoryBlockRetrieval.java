package com.ti.ccstudio.debug.memoryserver;

import com.ti.ccstudio.debug.service.contexts.ApplicationDMContext;
import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.ui.memoryView.TIMemoryUIUtil;
import com.ti.debug.engine.IMemoryAccess;
import com.ti.debug.engine.events.data.IMemoryChangedEventData;
import com.ti.debug.engine.events.types.IObjectEventListener;
import com.ti.debug.engine.events.types.ISimpleEventListener;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.IMemoryBlockManager;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IMemoryBlockExtension;
import org.eclipse.debug.core.model.IMemoryBlockRetrievalExtension;
import org.eclipse.debug.core.model.MemoryByte;

/**
 * The memory block retrieval of one core: creates the Memory view's blocks from address
 * expressions, tells them when the core's memory changes or the core stops, removes them when the
 * session ends, and keeps the core's reference buffer.
 */
public class MemoryBlockRetrieval implements IMemoryBlockRetrievalExtension {

	public static final String MODEL_ID = "com.ti.ccstudio.debug"; //$NON-NLS-1$

	private static final Map<ThreadDMContext, MemoryBlockRetrieval> RETRIEVALS = new HashMap<>();

	private final ThreadDMContext context;
	private final IObjectEventListener<IMemoryChangedEventData> memoryListener = data -> {
		if (data.getRegister() == null)
			fireContentChanged();
	};
	private final ISimpleEventListener stateListener = this::fireContentChanged;
	private final DsfSession.SessionEndedListener sessionListener = this::sessionEnded;
	private int referencePage;
	private BigInteger referenceStart;
	private MemoryByte[] referenceBytes;

	/**
	 * The retrieval of the core; one per core for the life of its session.
	 */
	public static synchronized MemoryBlockRetrieval getRetrieval(ThreadDMContext context) {
		return RETRIEVALS.computeIfAbsent(context, MemoryBlockRetrieval::new);
	}

	private MemoryBlockRetrieval(ThreadDMContext context) {
		this.context = context;
		getMemoryAccess().onMemoryChanged().addIObjectEventListener(memoryListener);
		context.getTask().getUser().onStateChanged().addISimpleEventListener(stateListener);
		DsfSession.addSessionEndedListener(sessionListener);
	}

	public ThreadDMContext getContext() {
		return context;
	}

	IMemoryAccess getMemoryAccess() {
		return context.getTask().getMemoryAccess();
	}

	ILaunch getLaunch() {
		ApplicationDMContext application = DMContexts.getAncestorOfType(context, ApplicationDMContext.class);
		return application == null ? null : application.launch;
	}

	private void sessionEnded(DsfSession session) {
		if (!session.getId().equals(context.getSessionId()))
			return;
		DsfSession.removeSessionEndedListener(sessionListener);
		getMemoryAccess().onMemoryChanged().removeIObjectEventListener(memoryListener);
		context.getTask().getUser().onStateChanged().removeISimpleEventListener(stateListener);
		synchronized (MemoryBlockRetrieval.class) {
			RETRIEVALS.remove(context);
		}
		IMemoryBlockManager manager = DebugPlugin.getDefault().getMemoryBlockManager();
		manager.removeMemoryBlocks(manager.getMemoryBlocks(this));
	}

	private void fireContentChanged() {
		IMemoryBlock[] blocks = DebugPlugin.getDefault().getMemoryBlockManager().getMemoryBlocks(this);
		DebugEvent[] events = new DebugEvent[blocks.length];
		for (int i = 0; i < blocks.length; i++)
			events[i] = new DebugEvent(blocks[i], DebugEvent.CHANGE, DebugEvent.CONTENT);
		if (events.length > 0)
			DebugPlugin.getDefault().fireDebugEventSet(events);
	}

	/**
	 * Keeps the memory of the range (end included), read now from the block's page, as the core's
	 * reference buffer.
	 */
	public synchronized void setReferenceBuffer(MemoryBlock block, BigInteger start, BigInteger end)
			throws DebugException {
		referenceBytes = block.getBytesFromAddress(start, end.subtract(start).longValue() + 1);
		referenceStart = start;
		referencePage = block.getPage();
	}

	/**
	 * The reference buffer's byte of the address on the page (byteIndex within the addressable
	 * unit), or null outside the reference buffer.
	 */
	public synchronized MemoryByte getReferenceByte(int page, BigInteger address, int byteIndex) {
		if (referenceBytes == null || page != referencePage || address.compareTo(referenceStart) < 0)
			return null;
		BigInteger index = address.subtract(referenceStart).multiply(BigInteger.valueOf(getMemoryAccess().getAddressableSize(page)))
				.add(BigInteger.valueOf(byteIndex));
		return index.compareTo(BigInteger.valueOf(referenceBytes.length)) < 0 ? referenceBytes[index.intValue()] : null;
	}

	@Override
	public boolean supportsStorageRetrieval() {
		return true;
	}

	@Override
	public IMemoryBlock getMemoryBlock(long startAddress, long length) throws DebugException {
		return new MemoryBlock(this, "0x" + Long.toHexString(startAddress), IMemoryAccess.PROGRAM_PAGE, //$NON-NLS-1$
				BigInteger.valueOf(startAddress));
	}

	/**
	 * The block at the address the expression evaluates to on the core. A page name and a colon
	 * may come first, e.g. "Data:0x100"; else the block is on the program page.
	 */
	@Override
	public IMemoryBlockExtension getExtendedMemoryBlock(String expression, Object debugContext) throws DebugException {
		int page = IMemoryAccess.PROGRAM_PAGE;
		String address = expression.trim();
		int colon = address.indexOf(':');
		String[] pageNames = getMemoryAccess().getPageNames();
		for (int i = 0; colon > 0 && i < pageNames.length; i++) {
			if (pageNames[i].equalsIgnoreCase(address.substring(0, colon).trim())) {
				page = i;
				address = address.substring(colon + 1).trim();
			}
		}
		BigInteger value;
		try {
			value = TIMemoryUIUtil.syncEvaluateExpressionToBigInteger(address, context);
		} catch (Exception e) {
			throw new DebugException(new Status(IStatus.ERROR, MODEL_ID, e.getMessage(), e));
		}
		if (value == null || value.signum() < 0)
			throw new DebugException(new Status(IStatus.ERROR, MODEL_ID, expression + " cannot be evaluated.")); //$NON-NLS-1$
		return new MemoryBlock(this, expression, page, value);
	}
}
