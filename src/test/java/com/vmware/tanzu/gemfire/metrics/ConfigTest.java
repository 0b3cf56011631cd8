/*
 * Checks how Config turns system properties into its publishing interval. A number followed by s,
 * m, h, d, w or y becomes a Duration, and any other text falls back to one minute. When the
 * interval is unset, the result depends on the emission setting.
 */
package com.vmware.tanzu.gemfire.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Duration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class ConfigTest {

  /**
   * Both keys are JVM-wide, so clearing them stops a value set by one case from leaking into the
   * next.
   */
  @AfterEach
  void clearProperties() {
    System.clearProperty("gemfire.prometheus.metrics.emission");
    System.clearProperty("gemfire.prometheus.metrics.interval");
  }

  /**
   * Days, weeks and years come out as hours: 3d gives 72h, 2w gives 14×24 = 336h and 1y gives
   * 365×24 = 8760h. An unknown unit such as x, or text with no number, yields PT1M.
   */
  @ParameterizedTest
  @CsvSource({"90s, PT90S", "5m, PT5M", "2h, PT2H", "3d, PT72H", "2w, PT336H", "1y, PT8760H",
      "5x, PT1M", "abc, PT1M"})
  void intervalTakesEachUnitAndFallsBackToOneMinute(String interval, Duration expected) {
    System.setProperty("gemfire.prometheus.metrics.emission", "Default");
    System.setProperty("gemfire.prometheus.metrics.interval", interval);

    assertEquals(expected, new Config().getInterval());
  }

  @ParameterizedTest
  @CsvSource({"All, PT2S", "Default, PT1M"})
  void unsetIntervalDependsOnEmission(String emission, Duration expected) {
    System.setProperty("gemfire.prometheus.metrics.emission", emission);

    assertEquals(expected, new Config().getInterval());
  }
}
