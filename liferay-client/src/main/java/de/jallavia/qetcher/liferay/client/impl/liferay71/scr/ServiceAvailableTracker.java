/*
 * Turns a filter-based ServiceTracker into two edge callbacks: "available" when the first matching
 * service arrives and "unavailable" when the last one leaves. A set of known references counts the
 * services between the tracker's add and remove events. The callbacks run outside the lock, on
 * whichever thread delivers the tracker event. Nothing is reported before open() is called.
 */
package de.jallavia.qetcher.liferay.client.impl.liferay71.scr;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public class ServiceAvailableTracker<S> implements AutoCloseable {
	private final ServiceTracker<S, ServiceReference<S>> tracker;

	public ServiceAvailableTracker(final BundleContext bundleContext,
			final Filter filter,
			final Consumer<ServiceReference<S>> onServiceAvailable,
			final Runnable onServiceUnavailable) {
		// Shared by both overrides below and guarded by its own monitor, since add and remove
		// events can come on different threads.
		final Set<ServiceReference<S>> knownReferences = new HashSet<>();
		this.tracker = new ServiceTracker<S, ServiceReference<S>>(bundleContext, filter, null) {
			@Override
			public ServiceReference<S> addingService(final ServiceReference<S> reference) {
				final int countBefore;
				synchronized (knownReferences) {
					countBefore = knownReferences.size();
					knownReferences.add(reference);
				}
				// Only the transition from zero services fires; later matches just join the set,
				// and a duplicate add is ignored by the set.
				if (countBefore == 0) {
					onServiceAvailable.accept(reference);
				}
				// Non-null, so the service is tracked and removedService comes when it leaves.
				return reference;
			}

			@Override
			public void removedService(final ServiceReference<S> reference, final ServiceReference<S> service) {
				final int countAfter;
				synchronized (knownReferences) {
					knownReferences.remove(reference);
					countAfter = knownReferences.size();
				}
				// Removing one of several services fires nothing; only emptying the set does.
				if (countAfter == 0) {
					onServiceUnavailable.run();
				}
			}
		};
	}

	public void open() {
		tracker.open();
	}

	public void open(final boolean trackAllServices) {
		tracker.open(trackAllServices);
	}

	@Override
	public void close() {
		tracker.close();
	}
}
