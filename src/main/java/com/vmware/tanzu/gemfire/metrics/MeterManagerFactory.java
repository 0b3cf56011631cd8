/*
 * Builds a MeterManager over a registry, filtering stats by the given name predicate.
 */
package com.vmware.tanzu.gemfire.metrics;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.function.Predicate;

public interface MeterManagerFactory {

  MeterManager create(MeterRegistry meterRegistry, Predicate<String> statNameFilter);
}
