/*
 * Source of service URIs, a plain Supplier of URI under its own type.
 */
package de.jallavia.qetch.client.impl.lookup;

import java.net.URI;
import java.util.function.Supplier;

public interface ServiceUriSupplier extends Supplier<URI> {

}
