/* Stand-in for CDT's DsfServicesTracker: finds the OSGi services registered for one DSF session. */
package org.eclipse.cdt.dsf.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class DsfServicesTracker {
	private final BundleContext fBundleContext;
	private final String fSessionId;
	private final List<ServiceReference<?>> fReferences = new ArrayList<>();

	public DsfServicesTracker(BundleContext bundleContext, String sessionId) {
		fBundleContext = bundleContext;
		fSessionId = sessionId;
	}

	public synchronized <V> V getService(Class<V> serviceClass) {
		try {
			Collection<ServiceReference<V>> refs = fBundleContext.getServiceReferences(serviceClass,
					"(" + IDsfService.PROP_SESSION_ID + "=" + fSessionId + ")");
			for (ServiceReference<V> ref : refs) {
				V service = fBundleContext.getService(ref);
				if (service != null) {
					fReferences.add(ref);
					return service;
				}
			}
		} catch (InvalidSyntaxException e) {
			// an id that is no valid filter value: no service
		}
		return null;
	}

	public synchronized void dispose() {
		for (ServiceReference<?> ref : fReferences) {
			try {
				fBundleContext.ungetService(ref);
			} catch (IllegalStateException e) {
				// bundle already stopped
			}
		}
		fReferences.clear();
	}
}
