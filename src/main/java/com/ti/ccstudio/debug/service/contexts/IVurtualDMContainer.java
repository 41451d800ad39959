package com.ti.ccstudio.debug.service.contexts;

/** A set of cores shown together in the Debug view: the application's ungrouped cores, or a group. */
public interface IVurtualDMContainer {
	String getName();

	/** The cores shown in this container. */
	ThreadDMContext[] getVisibleThreads();
}
