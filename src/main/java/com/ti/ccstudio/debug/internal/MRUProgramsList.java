package com.ti.ccstudio.debug.internal;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The most recently loaded programs and symbol files, newest first. Entries are distinct and at
 * most {@link #getMaxEntries()}; a blank entry only stands in while the list has nothing else.
 */
public class MRUProgramsList {
	private static final int MAX_ENTRIES = 10;
	private static final MRUProgramsList INSTANCE = new MRUProgramsList();

	/** One loaded file: a program, or symbols (loaded or added) with their code and data offsets. */
	public static class SerializedData {
		public final String path;
		private final boolean fIsSymbol;
		private final boolean fIsAdded;
		private final String fCodeOffset;
		private final String fDataOffset;
		private final ArrayList<String> fThreadIds;

		public SerializedData(String path, boolean isSymbol, boolean isAdded, String codeOffset, String dataOffset,
				ArrayList<String> threadIds) {
			this.path = path.trim();
			fIsSymbol = isSymbol;
			fIsAdded = isAdded;
			fCodeOffset = codeOffset.trim();
			fDataOffset = dataOffset.trim();
			fThreadIds = threadIds == null ? new ArrayList<String>() : threadIds;
		}

		public SerializedData(String path, ArrayList<String> threadIds) {
			this(path, false, false, "0", "0", threadIds); //$NON-NLS-1$ //$NON-NLS-2$
		}

		public String getPath() {
			return path;
		}

		public boolean isSymbol() {
			return fIsSymbol;
		}

		public boolean isAdded() {
			return fIsAdded;
		}

		public BigInteger getCodeOffset() {
			return parse(fCodeOffset);
		}

		public BigInteger getDataOffset() {
			return parse(fDataOffset);
		}

		public ArrayList<String> getThreadIds() {
			return fThreadIds;
		}

		/** Offsets as the load dialog reads them: "0x" for hex, decimal otherwise, zero if unreadable. */
		private static BigInteger parse(String s) {
			try {
				return s.startsWith("0x") ? new BigInteger(s.substring(2), 16) : new BigInteger(s); //$NON-NLS-1$
			} catch (NumberFormatException e) {
				return BigInteger.ZERO;
			}
		}

		/** The form MRUProgramsListSerializer stores and reads back. */
		@Override
		public String toString() {
			StringBuilder b = new StringBuilder();
			if (fIsSymbol)
				b.append(fIsAdded ? "#ADD_SYM#" : "#SYM_#").append('(').append(fCodeOffset).append(',') //$NON-NLS-1$ //$NON-NLS-2$
						.append(fDataOffset).append(") path="); //$NON-NLS-1$
			b.append(path);
			for (String id : fThreadIds)
				b.append("#THREAD_IDS#").append(id); //$NON-NLS-1$
			return b.toString();
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof SerializedData && toString().equals(o.toString());
		}

		@Override
		public int hashCode() {
			return toString().hashCode();
		}
	}

	/** Newest first; safe to iterate while entries are added. */
	public final List<SerializedData> mruOutFiles = new CopyOnWriteArrayList<SerializedData>();

	public static MRUProgramsList instance() {
		return INSTANCE;
	}

	public int getMaxEntries() {
		return MAX_ENTRIES;
	}

	/** True when the list holds a non-blank entry. */
	public boolean hasEntries() {
		for (SerializedData d : mruOutFiles)
			if (d.path.length() > 0)
				return true;
		return false;
	}

	/** Puts the entry first, dropping an equal one and the blank placeholder, and keeps the limit. */
	public synchronized void addTop(SerializedData data) {
		mruOutFiles.remove(data);
		mruOutFiles.removeIf(d -> d.path.length() == 0);
		mruOutFiles.add(0, data);
		while (mruOutFiles.size() > MAX_ENTRIES)
			mruOutFiles.remove(mruOutFiles.size() - 1);
	}

	/** Appends the entry unless it is already there, the list is full, or it is a blank one after others. */
	public synchronized void addBottom(SerializedData data) {
		if (mruOutFiles.contains(data) || mruOutFiles.size() >= MAX_ENTRIES
				|| (data.path.length() == 0 && !mruOutFiles.isEmpty()))
			return;
		mruOutFiles.add(data);
	}
}
