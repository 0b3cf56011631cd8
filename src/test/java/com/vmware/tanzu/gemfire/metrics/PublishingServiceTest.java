/*
 * Tests PublishingService start and stop against a fake MetricsSession that records the
 * subregistries attached to it. An unset emission or None must start nothing. With All, an
 * endpoint whose port is already bound must leave no subregistry, no scheduled task and no URL.
 * The second test uses the constructor that takes each collaborator, swapping in an endpoint on
 * the taken port and an executor the test owns.
 */
package com.vmware.tanzu.gemfire.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.micrometer.core.instrument.MeterRegistry;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.apache.geode.metrics.MetricsSession;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.NullSource;
import org.junit.jupiter.params.provider.ValueSource;

class PublishingServiceTest {

  private final List<MeterRegistry> subregistries = new ArrayList<>();
  /**
   * Adding appends to the list and removing drops one entry by equality, so an empty list means
   * nothing is still attached.
   */
  private final MetricsSession session = new MetricsSession() {
    @Override
    public void addSubregistry(MeterRegistry registry) {
      subregistries.add(registry);
    }

    @Override
    public void removeSubregistry(MeterRegistry registry) {
      subregistries.remove(registry);
    }
  };

  @AfterEach
  void clearEmission() {
    System.clearProperty("gemfire.prometheus.metrics.emission");
  }

  @ParameterizedTest
  @NullSource
  @ValueSource(strings = "nONE")
  void noneOrUnsetEmissionStartsNothing(String emission) {
    // System.setProperty rejects a null value, so the unset case just leaves the key cleared.
    if (emission != null) {
      System.setProperty("gemfire.prometheus.metrics.emission", emission);
    }
    PublishingService service = new PublishingService();

    service.start(session);

    assertTrue(subregistries.isEmpty());
    assertFalse(service.getUrl().isPresent());
  }

  @Test
  void endpointOnATakenPortAddsNothingAndSchedulesNothing() throws Exception {
    System.setProperty("gemfire.prometheus.metrics.emission", "All");
    // Owning the executor lets the test inspect its queue. Zero queued tasks shows that no
    // periodic update was scheduled after the bind failure.
    ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    // Port 0 picks any free port, with a backlog of 1. Holding the socket open in
    // try-with-resources keeps that port taken while the service tries to bind it.
    try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("localhost"))) {
      PublishingService service = new PublishingService(new Config(), new MeterRegistryFactory(),
          MeterManager::new, FilterManager::new,
          metrics -> new MetricsEndpoint("localhost", taken.getLocalPort(), metrics),
          () -> executor);

      service.start(session);

      assertTrue(subregistries.isEmpty());
      assertEquals(0, executor.getQueue().size());
      assertFalse(service.getUrl().isPresent());
      // stop is still called after the failed start, and it must not throw.
      service.stop(session);
    }
  }
}
