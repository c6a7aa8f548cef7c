/*
 * Node states; isFunctional is true only for fully and partially functional nodes.
 */
package de.jallavia.qetch.client.model.v1;

public enum NodeLifecycle {
	NODE_STARTING,
	PARTIALLY_FUNCTIONAL,
	FULLY_FUNCTIONAL,
	NODE_STOPPING;

	public boolean isFunctional() {
		return this == FULLY_FUNCTIONAL || this == PARTIALLY_FUNCTIONAL;
	}
}
