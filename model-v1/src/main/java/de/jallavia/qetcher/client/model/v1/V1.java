/*
 * Empty marker interface with no members.
 */
package de.jallavia.qetcher.client.model.v1;

public interface V1 {
}
