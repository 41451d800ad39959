/* Stand-in for CDT's DMContexts: searches a DSF context and its ancestors. */
package org.eclipse.cdt.dsf.datamodel;

import java.util.ArrayDeque;
import java.util.Deque;

public class DMContexts {

	/** Returns the context itself or the first ancestor (breadth-first) of the given type, or null. */
	@SuppressWarnings("unchecked")
	public static <V extends IDMContext> V getAncestorOfType(IDMContext ctx, Class<V> ancestorType) {
		Deque<IDMContext> queue = new ArrayDeque<>();
		if (ctx != null)
			queue.add(ctx);
		while (!queue.isEmpty()) {
			IDMContext c = queue.poll();
			if (ancestorType.isInstance(c))
				return (V) c;
			for (IDMContext p : c.getParents())
				if (p != null)
					queue.add(p);
		}
		return null;
	}
}
