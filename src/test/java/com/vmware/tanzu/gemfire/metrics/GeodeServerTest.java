/*
 * Runs a real cache end to end and watches the plug-in's HTTP endpoint. Series appear in
 * Prometheus text form, a region's statistics appear and vanish with the region, and closing the
 * cache shuts the endpoint and its worker thread. Because publishing is scheduled, await polls the
 * URL and endpointExecutorAlive scans live threads, both with bounded retries.
 */
package com.vmware.tanzu.gemfire.metrics;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URL;
import java.util.function.Predicate;

import org.apache.commons.io.IOUtils;
import org.apache.geode.cache.Cache;
import org.apache.geode.cache.CacheFactory;
import org.apache.geode.cache.Region;
import org.apache.geode.cache.RegionShortcut;
import org.junit.jupiter.api.Test;

/**
 * Geode itself loads and starts the plug-in; host and port come from Surefire's system properties.
 */
class GeodeServerTest {

  @Test
  void geodeLoadsThePluginWhichServesFollowsStatisticsAndStopsWithTheCache() throws Exception {
    URL url = new URL("http://localhost:" + System.getProperty("gemfire.prometheus.metrics.port")
        + "/metrics");
    // Emission is set only around cache creation, when the plug-in picks it up. The finally clears
    // it even if creation throws.
    System.setProperty("gemfire.prometheus.metrics.emission", "All");
    Cache cache;
    try {
      cache = new CacheFactory().set("mcast-port", "0").set("locators", "")
          .set("log-level", "warn").create();
    } finally {
      System.clearProperty("gemfire.prometheus.metrics.emission");
    }

    try {
      // (?s) lets .* span lines. The body must contain a line that starts with gemfire_ and word
      // characters, carries category, instance and member labels in that order with a trailing
      // comma before the brace, and then has a space and a value.
      assertTrue(await(url, body -> body.matches(
          "(?s).*\ngemfire_\\w+\\{category=\"\\w+\",instance=\"[^\"]+\",member=\"[^\"]+\",} .*")));

      Region<String, String> region = cache.<String, String>createRegionFactory(RegionShortcut.LOCAL)
          .create("jobs");
      assertTrue(await(url, body -> body.contains("instance=\"RegionStats-jobs\"")));
      region.destroyRegion();
      // The region's series must disappear after destroyRegion, showing that meters follow the
      // statistics rather than staying fixed from start-up.
      assertTrue(await(url, body -> !body.contains("instance=\"RegionStats-jobs\"")));
    } finally {
      cache.close();
    }

    // After close, reading the URL must fail, so nothing is still listening on the port.
    assertThrows(IOException.class, () -> IOUtils.toString(url, UTF_8));
    // The executor thread may outlive close briefly, so the loop waits up to 50 × 100 ms = 5 s
    // before asserting it is gone.
    for (int attempt = 0; attempt < 50 && endpointExecutorAlive(); attempt++) {
      Thread.sleep(100);
    }
    assertFalse(endpointExecutorAlive());
  }

  private static boolean endpointExecutorAlive() {
    return Thread.getAllStackTraces().keySet().stream()
        .anyMatch(thread -> thread.getName().startsWith("MetricsHttpExecutorService"));
  }

  /**
   * Tries up to 100 times, 100 ms apart, for about 10 s in all. An IOException from a read is not
   * retried and propagates to the test.
   */
  private static boolean await(URL url, Predicate<String> condition) throws Exception {
    for (int attempt = 0; attempt < 100; attempt++) {
      if (condition.test(IOUtils.toString(url, UTF_8))) {
        return true;
      }
      Thread.sleep(100);
    }
    return false;
  }
}
