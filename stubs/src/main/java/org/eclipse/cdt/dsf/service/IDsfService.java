/* Stand-in for CDT's IDsfService: DSF services are OSGi services carrying their session's id in this property. */
package org.eclipse.cdt.dsf.service;

public interface IDsfService {
	String PROP_SESSION_ID = "org.eclipse.cdt.dsf.service.IService.session_id";
}
