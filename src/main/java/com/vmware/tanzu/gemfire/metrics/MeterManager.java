/*
 * Keeps a Micrometer registry in step with the GemFire statistics of the running member. Each
 * update lists the current Statistics instances, registers gauges for those not seen before and
 * removes the meters of those that have gone. Statistics are tracked by unique id in a map from id
 * to the meter ids created for them; this map is the only state kept between calls. Gauges read
 * the live statistic value each time the registry samples them.
 */
package com.vmware.tanzu.gemfire.metrics;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Tags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.geode.StatisticDescriptor;
import org.apache.geode.Statistics;
import org.apache.geode.StatisticsType;
import org.apache.geode.distributed.internal.InternalDistributedSystem;
import org.apache.geode.internal.statistics.StatisticsManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MeterManager registers all the available meters  which are not previously seen by the meter manager.
 * Additionally, this class is responsible for removing the meters from the registry which are no longer available in the Gemfire.
 *
 * Statistics without any stat accepted by the stat name filter get no meters.
 */

public class MeterManager {
  private static final Logger LOG = LoggerFactory.getLogger(MeterManager.class);
  private final MeterRegistry registry;
  private final Supplier<InternalDistributedSystem> systemSupplier;
  private final Predicate<String> statNameFilter;
  /**
   * Holds an entry for each statistics id already handled, even when no meter was created for it,
   * so a key here means "seen" rather than "has meters".
   */
  private final Map<Long, Collection<Meter.Id>> metersByStatId = new ConcurrentHashMap<>();

  public MeterManager(MeterRegistry registry, Predicate<String> statNameFilter) {
    // By default the system is looked up on each update, and the null check in the update method
    // covers the case where none is available.
    this(registry, statNameFilter, InternalDistributedSystem::getAnyInstance);
  }

  public MeterManager(MeterRegistry registry, Predicate<String> statNameFilter,
                      Supplier<InternalDistributedSystem> systemSupplier) {
    this.registry = registry;
    this.statNameFilter = statNameFilter;
    this.systemSupplier = systemSupplier;
  }

  /**
   * Get stat to meter from InternalDistributedSystem.
   * Register all new stat to meter mappings.
   * Unregister stale stat to meter mappings.
   */
  public void updateStatToMeterMappings() {
    InternalDistributedSystem system = systemSupplier.get();
    if(system == null){
      LOG.error("Cannot get GemFire Statistics, InternalDistributedSystem is null." );
      return;
    }

    StatisticsManager statisticsManager = system.getStatisticsManager();

    if (statisticsManager == null) {
      return;
    }

    // Collectors.toMap throws IllegalStateException if two statistics share a unique id.
    Map<Long, Statistics> statsByUniqueId = statisticsManager.getStatsList().stream()
            .collect(Collectors.toMap(Statistics::getUniqueId, s -> s));

    // The member id becomes a tag on each newly registered meter.
    registerNewMeters(statsByUniqueId, system.getMemberId());
    unregisterObsoleteMeters(statsByUniqueId);
  }

  private void registerNewMeters(Map<Long, Statistics> collectedStats, String member) {
    // Works on a copy so the stats map's key set is left untouched: with ids {1, 2} tracked and
    // {2, 3} present, only 3 is new.
    Collection<Long> newStatIds = new HashSet<>(collectedStats.keySet());
    newStatIds.removeAll(metersByStatId.keySet());

    if (newStatIds.isEmpty()) {
      // no new stats to register
      return;
    }

    Tag memberTag = Tag.of("member", member);

    for (long newStatId : newStatIds) {
      Statistics newStatistics = collectedStats.get(newStatId);
      Collection<Meter.Id> metersForStatistics = registerMeters(newStatistics, memberTag);
      // Stored even when the result is empty, so statistics with no published stat are not
      // examined again on later updates.
      metersByStatId.put(newStatId, metersForStatistics);
    }
  }

  private Collection<Meter.Id> registerMeters(Statistics statistics, Tag memberTag) {
    StatisticsType statisticsType = statistics.getType();
    StatisticDescriptor[] descriptors = statisticsType.getStatistics();

    Collection<String> publishedStatNames = Arrays.stream(descriptors)
            .map(StatisticDescriptor::getName)
            .filter(statNameFilter)
            .collect(Collectors.toSet());

    if (publishedStatNames.isEmpty()) {
      // no stats to publish via Micrometer
      return Collections.emptySet();
    }

    // The member, statistics type name and instance text id together tell apart meters that share
    // a stat name but come from different instances.
    Tag categoryTag = Tag.of("category", statisticsType.getName());
    Tag instanceTag = Tag.of("instance", statistics.getTextId());
    Tags tags = Tags.of(memberTag, categoryTag, instanceTag);

    List<Meter.Id> meterIds = new ArrayList<>();

    for (StatisticDescriptor descriptor : statisticsType.getStatistics()) {
      String statName = descriptor.getName();
      Meter.Id meterId = registerMeter(statName, tags, statistics);
      meterIds.add(meterId);
    }

    return meterIds;
  }

  private Meter.Id registerMeter(String statName, Tags tags, Statistics statistics) {
    // The gauge keeps a reference to the Statistics and reads the named value on each sample; the
    // returned id is what is later passed to registry.remove.
    return Gauge.builder(statName, () -> statistics.get(statName))
            .tags(tags)
            .register(registry)
            .getId();
  }

  /**
   * Remove deleted meters from the meter registry.
   * @param collectedStats the statistics currently present, by unique id
   */
  private void unregisterObsoleteMeters(Map<Long, Statistics> collectedStats) {
    // With {1, 2} tracked and {2, 3} present, only 1 is obsolete.
    Collection<Long> deletedStatIds = new HashSet<>(metersByStatId.keySet());
    deletedStatIds.removeAll(collectedStats.keySet());

    for (long deletedStatId : deletedStatIds) {
      // The map entry is removed first so the id is no longer tracked; an empty collection removes
      // nothing from the registry.
      Collection<Meter.Id> obsoleteMeterIds = metersByStatId.remove(deletedStatId);
      obsoleteMeterIds.forEach(registry::remove);
    }
  }
}
