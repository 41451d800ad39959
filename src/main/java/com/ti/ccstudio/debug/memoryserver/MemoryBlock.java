/*
 * Presents one memory page of a core to the Memory view as a block spanning the page from address
 * zero to the top of its address width. Reads and writes go through the owning
 * MemoryBlockRetrieval's memory access, which also supplies the page's address width. Offsets from
 * the view are added to the base address the block was created at, while reads by address stop at
 * the page's end. Clients register through connect and disconnect, and dispose only forgets them.
 */
package com.ti.ccstudio.debug.memoryserver;

import com.ti.debug.engine.IMemoryAccess;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlockExtension;
import org.eclipse.debug.core.model.IMemoryBlockRetrieval;
import org.eclipse.debug.core.model.MemoryByte;

/**
 * A Memory view block over one page of a core's memory. It spans the page's whole address range
 * and reads and writes the target through the core's memory access.
 */
public class MemoryBlock extends PlatformObject implements IMemoryBlockExtension {

	private final MemoryBlockRetrieval retrieval;
	private final String expression;
	private final int page;
	private final BigInteger baseAddress;
	/**
	 * Memory view clients attached to the block, each held at most once and guarded by the block's
	 * monitor.
	 */
	private final List<Object> connections = new ArrayList<>();

	MemoryBlock(MemoryBlockRetrieval retrieval, String expression, int page, BigInteger baseAddress) {
		this.retrieval = retrieval;
		this.expression = expression;
		this.page = page;
		this.baseAddress = baseAddress;
	}

	public int getPage() {
		return page;
	}

	private IMemoryAccess access() {
		return retrieval.getMemoryAccess();
	}

	@Override
	public String getExpression() {
		return expression;
	}

	@Override
	public BigInteger getBigBaseAddress() {
		return baseAddress;
	}

	@Override
	public BigInteger getMemoryBlockStartAddress() {
		return BigInteger.ZERO;
	}

	@Override
	public BigInteger getMemoryBlockEndAddress() {
		// The page's highest address is 2^bits - 1, so a 16-bit page ends at 0xFFFF.
		return BigInteger.ONE.shiftLeft(retrieval.getContext().getTask().getUser().addrSizeInBits((short) page))
				.subtract(BigInteger.ONE);
	}

	@Override
	public BigInteger getBigLength() {
		// One past the end address, so a 16-bit page is 0x10000 units long.
		return getMemoryBlockEndAddress().add(BigInteger.ONE);
	}

	@Override
	public int getAddressSize() {
		// Bits are rounded up to whole bytes: 22 bits give (22 + 7) / 8 = 3.
		return (retrieval.getContext().getTask().getUser().addrSizeInBits((short) page) + 7) / 8;
	}

	@Override
	public int getAddressableSize() {
		return access().getAddressableSize(page);
	}

	@Override
	public boolean supportBaseAddressModification() {
		return false;
	}

	@Override
	public boolean supportsChangeManagement() {
		return false;
	}

	@Override
	public void setBaseAddress(BigInteger address) throws DebugException {
		throw new DebugException(new Status(IStatus.ERROR, MemoryBlockRetrieval.MODEL_ID, DebugException.NOT_SUPPORTED,
				"The base address cannot be changed.", null)); //$NON-NLS-1$
	}

	@Override
	public MemoryByte[] getBytesFromOffset(BigInteger unitOffset, long addressableUnits) throws DebugException {
		// The offset counts addressable units from the base address, so this turns it into an
		// absolute address read.
		return getBytesFromAddress(baseAddress.add(unitOffset), addressableUnits);
	}

	/**
	 * Reads the target; the bytes past the end of the page are not readable.
	 */
	@Override
	public MemoryByte[] getBytesFromAddress(BigInteger address, long units) throws DebugException {
		int size = getAddressableSize();
		BigInteger end = getMemoryBlockEndAddress();
		// Units left from the address to the page's end, capped at the request and never negative:
		// with end 0xFFFF, address 0xFFFE and 4 units, end - address + 1 = 2 units are read.
		long readable = Math.max(0, Math.min(units, end.subtract(address).longValue() + 1));
		byte[] data = address.signum() < 0 || readable == 0 ? new byte[0]
				: access().readMemory(page, address.longValue(), (int) readable * size);
		// The result always covers the full request: in that example with 2-byte units it has 8
		// entries, where the 4 bytes read are flagged readable and the other 4 are zero with no
		// flags.
		MemoryByte[] bytes = new MemoryByte[(int) units * size];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = i < data.length
					? new MemoryByte(data[i], (byte) (MemoryByte.READABLE | MemoryByte.WRITABLE | MemoryByte.ENDIANESS_KNOWN))
					: new MemoryByte((byte) 0, (byte) 0);
		}
		return bytes;
	}

	/**
	 * Writes the bytes at the unit offset from the base address.
	 */
	@Override
	public void setValue(BigInteger offset, byte[] bytes) throws DebugException {
		// The offset is in addressable units from the base address, as in getBytesFromOffset.
		access().writeMemory(page, baseAddress.add(offset).longValue(), bytes);
	}

	@Override
	public void setValue(long offset, byte[] bytes) throws DebugException {
		setValue(BigInteger.valueOf(offset), bytes);
	}

	@Override
	public synchronized void connect(Object client) {
		// A client already present is not added again, so one disconnect removes it.
		if (!connections.contains(client))
			connections.add(client);
	}

	@Override
	public synchronized void disconnect(Object client) {
		connections.remove(client);
	}

	@Override
	public synchronized Object[] getConnections() {
		return connections.toArray();
	}

	@Override
	public synchronized void dispose() throws DebugException {
		connections.clear();
	}

	@Override
	public IMemoryBlockRetrieval getMemoryBlockRetrieval() {
		return retrieval;
	}

	@Override
	public long getStartAddress() {
		return baseAddress.longValue();
	}

	@Override
	public long getLength() {
		// Capped at Long.MAX_VALUE because a 64-bit page is 2^64 units long, which a long cannot
		// hold.
		return getBigLength().min(BigInteger.valueOf(Long.MAX_VALUE)).longValue();
	}

	/**
	 * The block spans a whole page, so it is read by range only.
	 */
	@Override
	public byte[] getBytes() throws DebugException {
		throw new DebugException(new Status(IStatus.ERROR, MemoryBlockRetrieval.MODEL_ID, DebugException.NOT_SUPPORTED,
				"Read the memory block by address range.", null)); //$NON-NLS-1$
	}

	@Override
	public boolean supportsValueModification() {
		return true;
	}

	@Override
	public String getModelIdentifier() {
		return MemoryBlockRetrieval.MODEL_ID;
	}

	@Override
	public IDebugTarget getDebugTarget() {
		return null;
	}

	@Override
	public ILaunch getLaunch() {
		return retrieval.getLaunch();
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		// Asking for the retrieval's type, or any type it implements, answers the retrieval itself
		// before the platform adapters are asked.
		if (adapter.isInstance(retrieval))
			return adapter.cast(retrieval);
		return super.getAdapter(adapter);
	}
}
