/*
 * Retargets Declarative Services references to a service class onto an "overriding" service, the
 * one registered with filterKey=filterValue, by writing OSGi config files with reference target
 * filters. The constructor opens a tracker for the SCR runtime and a tracker for matching
 * overriding services. When the first overriding service appears, a shared timer runs apply
 * immediately and then every 30 seconds. apply finds components using other services of the class
 * and writes a "<component>.cfg" under liferay.home/osgi/configs. Files this instance wrote are
 * remembered and deleted in close(), while pre-existing files are left untouched.
 */
package de.jallavia.qetcher.liferay.client.impl.liferay71.scr;

import com.liferay.portal.kernel.util.PropsUtil;

import de.jallavia.micro.annotations.GuardedBy;
import de.jallavia.micro.annotations.VisibleForTesting;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.runtime.ServiceComponentRuntime;
import org.osgi.service.component.runtime.dto.ComponentDescriptionDTO;
import org.osgi.service.component.runtime.dto.ReferenceDTO;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Redirects SCR references to a service class towards an overriding service.
 * <p>
 * While the overriding service is available, component references to the service
 * class are periodically retargeted by writing managed config files with target filters.
 *
 * @param <T> The type of the service class to override
 */
public class ScrServiceOverride<T> implements AutoCloseable {
	private static final Logger LOG = LoggerFactory.getLogger(ScrServiceOverride.class);
	/**
	 * One daemon timer thread is shared by every instance, so a run that throws must not escape
	 * the task (see the catch in scheduleTimerAtFixedRate).
	 */
	private static final Timer TIMER = new Timer("qetcher-service-override", true);
	private final BundleContext bundleContext;
	private final Class<T> serviceClass;
	/**
	 * An equality filter string; it is written as every ".target" value and compared against
	 * existing reference targets in isMatchingReference.
	 */
	private final String appliedTarget;
	/**
	 * True for services not carrying the override marker; String.valueOf turns a missing property
	 * into "null", so such services count as overridable.
	 */
	private final Predicate<ServiceReference<T>> shouldApplyOverride;
	private final Consumer<ServiceReference<T>> onOverridingServiceAvailable;
	private final Runnable onOverridingServiceUnavailable;
	private final ServiceTracker<ServiceComponentRuntime, ServiceComponentRuntime> scrTracker;
	private final ServiceAvailableTracker<T> overridingServiceTracker;
	private final Object timerTaskMutex;
	@GuardedBy("timerTaskMutex")
	private TimerTask timerTask;
	/**
	 * Written from the timer thread and iterated by close() on the caller's thread; a
	 * copy-on-write list lets close() iterate without a lock.
	 */
	private final List<Path> managedConfigFiles = new CopyOnWriteArrayList<>();

	public ScrServiceOverride(final BundleContext bundleContext, final Class<T> serviceClass,
			final String filterKey, final String filterValue) {
		// Null callbacks are allowed; the two callback methods skip them.
		this(bundleContext, serviceClass, filterKey, filterValue, null, null);
	}

	public ScrServiceOverride(final BundleContext bundleContext, final Class<T> serviceClass,
			final String filterKey, final String filterValue,
			final Consumer<ServiceReference<T>> onOverridingServiceAvailable,
			final Runnable onOverridingServiceUnavailable) {
		this.bundleContext = bundleContext;
		this.serviceClass = serviceClass;
		this.appliedTarget = FilterFactory.eq(filterKey, filterValue);
		this.shouldApplyOverride = sr -> !filterValue.equals(String.valueOf(sr.getProperty(filterKey)));
		this.onOverridingServiceAvailable = onOverridingServiceAvailable;
		this.onOverridingServiceUnavailable = onOverridingServiceUnavailable;
		this.timerTaskMutex = new Object();

		// Opened before the overriding tracker, whose open may already start the timer, so the
		// first apply can find the runtime.
		this.scrTracker = new ServiceTracker<>(bundleContext, ServiceComponentRuntime.class, null);
		this.scrTracker.open();

		final Filter filter = FilterFactory.build(FilterFactory.and(
				FilterFactory.eq(Constants.OBJECTCLASS, serviceClass.getName()),
				FilterFactory.eq(filterKey, filterValue)));

		overridingServiceTracker = new ServiceAvailableTracker<>(bundleContext, filter,
				this::onOverridingServiceAvailable, this::onOverridingServiceUnavailable);
		// With true, services are tracked even if their class comes from an incompatible class
		// space.
		overridingServiceTracker.open(true);
	}

	@VisibleForTesting
	public void onOverridingServiceAvailable(final ServiceReference<T> serviceReference) {
		if (onOverridingServiceAvailable != null) {
			onOverridingServiceAvailable.accept(serviceReference);
		}
		// start replaces any existing task rather than adding a second, so repeated availability
		// does not double the runs.
		start();
	}

	@VisibleForTesting
	public void onOverridingServiceUnavailable() {
		if (onOverridingServiceUnavailable != null) {
			onOverridingServiceUnavailable.run();
		}
		// Only stops the periodic runs; written config files stay until close().
		stop();
	}

	private void start() {
		// Repeating runs pick up components and using bundles that appear after the first pass.
		scheduleTimerAtFixedRate(this::apply, 0, 30, TimeUnit.SECONDS);
	}

	private void stop() {
		cancelTimerTask();
	}

	private void apply() {
		final ServiceComponentRuntime serviceComponentRuntime = scrTracker.getService();
		if (serviceComponentRuntime == null) {
			LOG.warn("Service component runtime not available");
			return;
		}

		// For example, with filterKey "qetcher" and filterValue "true", a service of the class
		// registered without that property passes, each bundle using it is visited once
		// (getUsingBundles yields null when no bundle uses it), and every component of those
		// bundles with a matching reference produces one MatchingReferences.
		getAllServiceReferencesForServiceClass().stream()
		.filter(shouldApplyOverride)
		.peek(serviceReference -> LOG.debug("Considering service reference {}", serviceReference))
		.map(ServiceReference::getUsingBundles)
		.filter(Objects::nonNull)
		.flatMap(Stream::of)
		.distinct()
		.peek(usingBundle -> LOG.debug("Considering bundle {}", usingBundle))
		.map(serviceComponentRuntime::getComponentDescriptionDTOs)
		.flatMap(Collection::stream)
		.peek(componentDescriptionDTO -> LOG.debug("Considering component {}", componentDescriptionDTO.name))
		.map(componentDescriptionDTO -> MatchingReferences.map(componentDescriptionDTO, this::isMatchingReference))
		.filter(Optional::isPresent)
		.map(Optional::get)
		.forEach(this::applyComponentConfigurationIfNeeded);
	}

	private void applyComponentConfigurationIfNeeded(final MatchingReferences matchingReferences) {
		// A component named "com.example.Bar" maps to
		// "<liferay.home>/osgi/configs/com.example.Bar.cfg".
		final String configFilename = matchingReferences.getComponentName() + ".cfg";
		final Path configPath = Paths.get(PropsUtil.get("liferay.home"), "osgi", "configs", configFilename);

		// A sorted map makes the stored file list keys in a stable order.
		final TreeMap<String, String> properties = new TreeMap<>();
		for (final String referenceName : matchingReferences.getReferenceNames()) {
			// A reference named "foo" yields the key "foo.target" with the override filter as its
			// value.
			properties.put(referenceName + ".target", appliedTarget);
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("********************");
			LOG.debug("* {} Override:", serviceClass.getSimpleName());
			LOG.debug("* Found SCR reference for service that should be overridden:");
			LOG.debug("* To override, use config file:");
			LOG.debug("* {}", configPath);
			LOG.debug("* with properties");
			LOG.debug("* {}", properties);
			LOG.debug("********************");
		}

		try {
			applyConfigProperties(configPath, properties);
		} catch (final IOException e) {
			// The unchecked exception ends the current apply run, skipping the remaining
			// components, and is logged by the timer task.
			throw new UncheckedIOException(e);
		}
	}

	private void applyConfigProperties(final Path configPath, final TreeMap<String, String> properties)
			throws IOException {
		final boolean store;
		// Missing file: create it. Managed file with other contents: rewrite it. Managed file with
		// the same contents: nothing. Unmanaged existing file: warn and leave it. The managed list
		// is in memory only, so a file written by an earlier instance counts as unmanaged.
		if (Files.exists(configPath)) {
			if (managedConfigFiles.contains(configPath)) {
				if (hasExpectedContents(configPath, properties)) {
					LOG.debug("{} override: Managed config file exists and has expected contents. "
							+ "Nothing to be done: {}", serviceClass.getSimpleName(), configPath);
					store = false;
				} else {
					LOG.info("{} override: Updating managed config file: {}", serviceClass.getSimpleName(), configPath);
					store = true;
				}
			} else {
				LOG.warn("{} override: Config file already exists, unable to override service: {}", serviceClass.getSimpleName(), configPath);
				store = false;
			}
		} else {
			LOG.info("{} override: Creating new managed config file: {}", serviceClass.getSimpleName(), configPath);
			store = true;
		}
		if (store) {
			PropertiesFiles.store(properties, configPath);

			// Add the path to the managed configs, once
			if (!managedConfigFiles.contains(configPath)) {
				managedConfigFiles.add(configPath);
			}
		}
	}

	private boolean hasExpectedContents(final Path configPath, final TreeMap<String, String> expectedProperties)
			throws IOException {
		final TreeMap<String, String> actualProperties = PropertiesFiles.loadMap(configPath, TreeMap::new);
		// Map equality, so any extra, missing or changed key in the file triggers a rewrite.
		return actualProperties.equals(expectedProperties);
	}


	/**
	 * Pairs a component with the subset of its references that isMatchingReference accepted.
	 */
	private static class MatchingReferences {
		private final ComponentDescriptionDTO component;
		private final List<ReferenceDTO> references;

		public MatchingReferences(final ComponentDescriptionDTO component, final List<ReferenceDTO> references) {
			this.component = component;
			this.references = references;
		}

		public static Optional<MatchingReferences> map(final ComponentDescriptionDTO componentDescriptionDTO,
				final Predicate<ReferenceDTO> predicate) {
			final List<ReferenceDTO> matchingReferences = Stream.of(componentDescriptionDTO.references)
					.filter(predicate)
					.collect(Collectors.toList());
			// An empty match gives an empty Optional, which apply filters out, so such components
			// get no file.
			if (matchingReferences.isEmpty()) {
				return Optional.empty();
			}
			return Optional.of(new MatchingReferences(componentDescriptionDTO, matchingReferences));
		}

		public String getComponentName() {
			return component.name;
		}

		public List<String> getReferenceNames() {
			return references.stream()
					.map(reference -> reference.name)
					.collect(Collectors.toList());
		}
	}

	/**
	 * Only references to the service class that have no target filter are claimed. One already
	 * equal to the override filter, or to its exact negation (an opt-out, logged at debug), is
	 * skipped. Any other custom target is left alone with a warning.
	 */
	private boolean isMatchingReference(final ReferenceDTO reference) {
		if (!serviceClass.getName().equals(reference.interfaceName)) {
			return false;
		}
		if (reference.target == null) {
			return true;
		}
		if (appliedTarget.equals(reference.target)) {
			return false;
		}
		if (FilterFactory.not(appliedTarget).equals(reference.target)) {
			LOG.debug("{} override: Not overriding service reference {} that explicitly negates the override target: {}",
					serviceClass.getSimpleName(), reference.name, reference.target);
			return false;
		}

		LOG.warn("{} override: Not overriding service reference {} with target '{}'",
				serviceClass.getSimpleName(), reference.name, reference.target);
		return false;
	}

	private Collection<ServiceReference<T>> getAllServiceReferencesForServiceClass() {
		try {
			return bundleContext.getServiceReferences(serviceClass, null);
		} catch (final InvalidSyntaxException e) {
			// A null filter cannot be syntactically invalid, so this exception is not expected
			// here.
			throw new AssertionError(e);
		}
	}

	@Override
	public void close() {
		// The tracker is closed first so no new start can come in. stop() then waits on the mutex
		// for a running apply, so no file is written after the deletions below. An IOException
		// aborts deleting the remaining files.
		overridingServiceTracker.close();
		stop();
		scrTracker.close();

		// Delete the managed config files created by this override
		for (final Path configFile : managedConfigFiles) {
			try {
				LOG.info("{} override: Deleting managed config file: {}", serviceClass.getSimpleName(), configFile);
				Files.deleteIfExists(configFile);
			} catch (final IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	private void cancelTimerTask() {
		// Reentrant when called from scheduleTimerAtFixedRate, which already holds the same
		// monitor.
		synchronized (timerTaskMutex) {
			if (timerTask != null) {
				timerTask.cancel();
				timerTask = null;
			}
		}
	}

	private void scheduleTimerAtFixedRate(final Runnable task, final long initialDelay, final long period, final TimeUnit unit) {
		synchronized (timerTaskMutex) {
			cancelTimerTask();
			timerTask = new TimerTask() {
				@Override
				public void run() {
					// Under the mutex, so stop() waits for a running apply and a cancelled task no
					// longer applies, e.g. after close() deleted the files. A failing run is logged,
					// so the shared timer goes on for the next run and the other overrides.
					synchronized (timerTaskMutex) {
						// A task cancelled or replaced while waiting for the mutex no longer
						// matches timerTask and does nothing.
						if (timerTask == this) {
							try {
								task.run();
							} catch (final RuntimeException e) {
								LOG.error("{} override: Applying failed", serviceClass.getSimpleName(), e);
							}
						}
					}
				}
			};
			// The time unit is converted to the milliseconds that Timer expects; start passes 0
			// and 30 seconds, giving 0 and 30000 ms.
			TIMER.scheduleAtFixedRate(timerTask, unit.toMillis(initialDelay), unit.toMillis(period));
		}
	}
}
