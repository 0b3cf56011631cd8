/*
 * Drives MeterManager against a real cache's statistics, with the distributed system supplied
 * through a reference the test controls. Each updateStatToMeterMappings call brings the registry
 * in line with the current statistics. It does nothing while the supplier yields null, adds a
 * gauge tagged with category, instance and member once a system is present, and drops that gauge
 * once its statistics close. A filter accepting every name keeps filtering out of the picture.
 */
package com.vmware.tanzu.gemfire.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.micrometer.core.instrument.search.Search;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.geode.StatisticDescriptor;
import org.apache.geode.Statistics;
import org.apache.geode.StatisticsType;
import org.apache.geode.cache.Cache;
import org.apache.geode.cache.CacheFactory;
import org.apache.geode.distributed.internal.InternalDistributedSystem;
import org.junit.jupiter.api.Test;

class MeterManagerTest {

  @Test
  void skipsWithoutSystemThenTracksStatisticsUntilTheyClose() {
    Cache cache = new CacheFactory().set("mcast-port", "0").set("locators", "")
        .set("log-level", "warn").create();
    try {
      InternalDistributedSystem system = (InternalDistributedSystem) cache.getDistributedSystem();
      AtomicReference<InternalDistributedSystem> current = new AtomicReference<>();
      SimpleMeterRegistry registry = new SimpleMeterRegistry();
      // current starts empty, so current::get returns null until the test sets the system.
      MeterManager meterManager = new MeterManager(registry, name -> true, current::get);

      // With no system the update must be a quiet no-op, leaving the registry empty rather than
      // failing.
      meterManager.updateStatToMeterMappings();
      assertTrue(registry.getMeters().isEmpty());

      current.set(system);
      StatisticsType type = system.createType("ProbeStats", "probe",
          new StatisticDescriptor[] {system.createLongGauge("level", "level", "units")});
      Statistics probe = system.createAtomicStatistics(type, "probe");
      meterManager.updateStatToMeterMappings();
      // The value is set after the mapping, yet the gauge reports 7, so it reads the statistic
      // live rather than copying it at registration.
      probe.setLong("level", 7);
      Search level = registry.find("level").tags("category", "ProbeStats", "instance", "probe",
          "member", system.getMemberId());
      assertEquals(7, level.gauge().value());

      probe.close();
      meterManager.updateStatToMeterMappings();
      // Search is evaluated again on each gauge() call, so the same query now finds nothing.
      assertNull(level.gauge());
      // Other statistics of the cache keep their meters, so only the closed probe's gauge is
      // removed.
      assertFalse(registry.getMeters().isEmpty());
    } finally {
      cache.close();
    }
  }
}
