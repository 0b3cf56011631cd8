/*
 * Checks how FilterManager, built from the emission setting, decides which meters survive in a
 * registry from MeterRegistryFactory and what names they end up with. Every kept meter gets a
 * gemfire. prefix, and a leading geode. is replaced by gemfire. Under Default, names not on its
 * list are dropped, while All or an unrecognised value keeps everything. The emission value is
 * matched regardless of case, which the mixed-case inputs exercise.
 */
package com.vmware.tanzu.gemfire.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class FilterManagerTest {

  @AfterEach
  void clearEmission() {
    System.clearProperty("gemfire.prometheus.metrics.emission");
  }

  @Test
  void defaultEmissionKeepsAndRenamesOnlyDefaultPatterns() {
    FilterManager filterManager = filterManagerFor("dEFAULT");

    // creates gains the prefix, and geode.cache.gets swaps its prefix rather than stacking both.
    // notListed is absent altogether, so the filter denies the meter instead of only renaming it.
    // isStatCollected gives the same answer for a raw statistic name.
    assertEquals(names("gemfire.creates", "gemfire.cache.gets"),
        registeredNames(filterManager, "creates", "geode.cache.gets", "notListed"));
    assertTrue(filterManager.isStatCollected("creates"));
    assertFalse(filterManager.isStatCollected("notListed"));
  }

  @ParameterizedTest
  @ValueSource(strings = {"aLL", "Unknown"})
  void allOrUnrecognisedEmissionKeepsEverything(String emission) {
    assertEquals(names("gemfire.notListed", "gemfire.cache.gets"),
        registeredNames(filterManagerFor(emission), "notListed", "geode.cache.gets"));
  }

  private static FilterManager filterManagerFor(String emission) {
    System.setProperty("gemfire.prometheus.metrics.emission", emission);
    return new FilterManager(new Config());
  }

  /**
   * Registers one constant gauge per name in a fresh registry wired to the filter, then reads back
   * the names that were accepted. A denied meter is simply missing from the set, and the set makes
   * order irrelevant.
   */
  private static Set<String> registeredNames(FilterManager filterManager, String... meterNames) {
    MeterRegistry registry = new MeterRegistryFactory().create(new Config(), filterManager);
    Arrays.stream(meterNames).forEach(name -> Gauge.builder(name, () -> 1).register(registry));
    return registry.getMeters().stream().map(Meter::getId).map(Meter.Id::getName)
        .collect(Collectors.toSet());
  }

  private static Set<String> names(String... names) {
    return new HashSet<>(Arrays.asList(names));
  }
}
