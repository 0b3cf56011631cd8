/*
 * Builds a Prometheus registry whose step interval comes from the Config and whose meter filters
 * come from the FilterManager.
 */
package com.vmware.tanzu.gemfire.metrics;

import io.micrometer.core.instrument.Clock;
import io.micrometer.prometheus.PrometheusConfig;
import io.micrometer.prometheus.PrometheusMeterRegistry;
import io.prometheus.client.CollectorRegistry;

import java.time.Duration;

public class MeterRegistryFactory {

  public PrometheusMeterRegistry create(Config config, FilterManager filterManager) {
    // Gives each registry its own Prometheus collector registry and uses the system clock.
    return create(config, filterManager, new CollectorRegistry(), Clock.SYSTEM);
  }

  public PrometheusMeterRegistry create(Config config,
                                        FilterManager filterManager,
                                        CollectorRegistry collectorRegistry,
                                        Clock clock) {
    PrometheusMeterRegistry registry =
        new PrometheusMeterRegistry(prometheusConfig(config),
                                    collectorRegistry,
                                    clock);

    // Filters are added while the registry is still empty, so they rename and filter each meter
    // registered later.
    filterManager.getMeterFilters()
        .forEach(registry.config()::meterFilter);

    return registry;
  }

  private static PrometheusConfig prometheusConfig(Config config) {
    return new PrometheusConfig() {
      @Override
      public String get(String key) {
        // Returning null makes every other setting fall back to its PrometheusConfig default.
        return null;
      }

      @Override
      public Duration step() {
        return config.getInterval();
      }
    };
  }

}
