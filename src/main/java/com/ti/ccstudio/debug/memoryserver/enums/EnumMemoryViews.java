package com.ti.ccstudio.debug.memoryserver.enums;

/**
 * The address spaces a memory rendering can show.
 */
public enum EnumMemoryViews {
	VIRTUAL("Virtual"), PHYSICAL("Physical");

	private final String label;

	EnumMemoryViews(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}
}
