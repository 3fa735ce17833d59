/*
 * Immutable wrapper around one Linear, made by Creatives for the first Creative element that has a
 * Linear child.
 */
package com.syrodex.sdk.vast.elements;

/**
 * A Creative holding a Linear ad.
 */
public class Creative {

	private final Linear linear;

	Creative(Linear linear) {
		this.linear = linear;
	}

	public Linear getLinear() {
		return linear;
	}
}
