/*
 * Exposes Geode statistics as Micrometer meters in a Prometheus registry, served through an
 * endpoint that returns the registry's scrape text. start builds a FilterManager from the config,
 * passes it to the registry factory, and gives its isStatCollected test to the MeterManager. It
 * then starts the endpoint, and only if that succeeds does it add the registry to the session and
 * schedule work on one shared executor. stop releases executor, endpoint and registry in that
 * order, and both methods are synchronized so they never interleave.
 */
package com.vmware.tanzu.gemfire.metrics;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.prometheus.PrometheusMeterRegistry;

import java.net.URL;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.geode.logging.internal.executors.LoggingExecutors;
import org.apache.geode.metrics.MetricsPublishingService;
import org.apache.geode.metrics.MetricsSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * The PublishingService object utilizes a Config object to inform
 * the service regarding how Pivotal GemFire statistical metrics should be
 * converted into Micrometer metrics. Those metrics are then sent to a
 * PrometheusMeterRegistry and to start an associated MetricsEndpoint so
 * that the Prometheus scrape service configured by the user can acquire the
 * metrics from the endpoint.
 */
public class PublishingService implements MetricsPublishingService {
	
	private static final Logger LOG = LoggerFactory.getLogger(PublishingService.class);

    private final Config config;
    private final Supplier<ScheduledExecutorService> executorSupplier;
    private final FilterManagerFactory filterManagerFactory;
    private final MeterManagerFactory meterManagerFactory;
    private final MeterRegistryFactory meterRegistryFactory;
    private final MetricsEndpointFactory metricsEndpointFactory;

    /**
     * Compared to the configured emission ignoring case, so "none" or "NONE" also disables the
     * whole service.
     */
    private final String NONE_EMISSION = "None";
    
    private ScheduledExecutorService executor;
    private MetricsEndpoint metricsEndpoint;
    private PrometheusMeterRegistry registry;
    private URL url;

    /**
     * Default wiring; the executor is supplied lazily, so no thread exists until start runs with
     * emission enabled.
     */
    public PublishingService() {
        this(new Config(),
            new MeterRegistryFactory(),
            MeterManager::new,
            FilterManager::new,
            MetricsEndpoint::new,
            () -> LoggingExecutors.newSingleThreadScheduledExecutor("MetricsProvider"));
    }

    public PublishingService(final Config config,
                             final MeterRegistryFactory meterRegistryFactory,
                             final MeterManagerFactory meterManagerFactory,
                             final FilterManagerFactory filterManagerFactory,
                             final MetricsEndpointFactory metricsEndpointFactory,
                             final Supplier<ScheduledExecutorService> executorSupplier) {
        this.config = config;
        this.meterRegistryFactory = meterRegistryFactory;
        this.meterManagerFactory = meterManagerFactory;
        this.filterManagerFactory = filterManagerFactory;
        this.metricsEndpointFactory = metricsEndpointFactory;
        this.executorSupplier = executorSupplier;
    }

    @Override
    public synchronized void start(final MetricsSession session) {
    	// With emission off, every field stays null, so a later stop does nothing and getUrl
    	// returns empty.
    	if (!StringUtils.equalsIgnoreCase(config.getEmission(), NONE_EMISSION)) {
	        executor = executorSupplier.get();
	
	        final FilterManager filterManager = filterManagerFactory.create(config);
	        registry = meterRegistryFactory.create(config, filterManager);
	
	        // Passing the filter's predicate means only statistics the FilterManager accepts are
	        // turned into meters.
	        final MeterManager meterManager = meterManagerFactory.create(registry, filterManager::isStatCollected);
	
	        metricsEndpoint = startMetricsEndpoint(this.metricsEndpointFactory, registry::scrape);
	        // If the endpoint failed, nothing is scheduled and the session never receives the
	        // registry, but executor and registry stay assigned for stop to release.
	        if (null != metricsEndpoint) {
	            session.addSubregistry(registry);
	
	            scheduleInitialRegistryLog(executor, registry);
	            scheduleMeterUpdates(executor, meterManager);
	        }
    	}
    }

    @Override
    public synchronized void stop(final MetricsSession session) {
        // Each resource is nulled after release, so a second stop, or a stop after a disabled
        // start, skips it.
        if (null != executor) {
            // shutdownNow also cancels the pending one-shot log task and the fixed-rate updates.
            executor.shutdownNow();
            executor = null;
        }

        if (null != metricsEndpoint) {
        	LOG.info("Stopping {} at {}", PublishingService.class.getCanonicalName(), metricsEndpoint.url());
            metricsEndpoint.stop();
            metricsEndpoint = null;
        }

        if (null != registry) {
            session.removeSubregistry(registry);
            registry.close();
            registry = null;
        }
    }
    
    public Optional<URL> getUrl() {
    	// Empty before a successful start and again after stop.
    	return null != metricsEndpoint ? Optional.of(metricsEndpoint.url()) : Optional.empty();
    }

    private static MetricsEndpoint startMetricsEndpoint(final MetricsEndpointFactory factory,
                                                        final Supplier<String> metricsSupplier) {
    	try {
	        final MetricsEndpoint metricsEndpoint = factory.create(metricsSupplier);
	        metricsEndpoint.start();
            LOG.info("Started {} on {}", PublishingService.class.getCanonicalName(), metricsEndpoint.url());
            return metricsEndpoint;
        } catch (Throwable thrown) {
            LOG.warn("An error occurred while starting {} with an exception {} ", 
            				PublishingService.class.getCanonicalName(), thrown);
        }
        return null;
    }

    private static void scheduleInitialRegistryLog(final ScheduledExecutorService executor,
                                                   final MeterRegistry registry) {
        // Runs once, 60 seconds after start, when the update task, first run at 2 seconds, has
        // already run many times and created meters.
        executor.schedule(
        		() -> {
		        	final int allMetricsSize = registry.getMeters().size();
		        	LOG.info("Collecting {} metrics", allMetricsSize);
        		},
        		60,
        		TimeUnit.SECONDS);
    }

    private static void scheduleMeterUpdates(final ScheduledExecutorService executor,
                                             final MeterManager meterManager) {
        // Mappings update first at 2 seconds, then every second; on this single-thread executor a
        // slow run pushes later runs back instead of overlapping them.
        executor.scheduleAtFixedRate(meterManager::updateStatToMeterMappings,
            2,
            1,
            TimeUnit.SECONDS);
    }
}
