package com.vmware.tanzu.gemfire.metrics;

import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.config.MeterFilter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Manages metric filters, such as transform the meter name and filter out disallowed meters.
 */
public class FilterManager {

  private final Set<String> allowedMeterPrefixes;
  private final Set<String> allowedMeterNames;
  private final List<MeterFilter> meterFilterList;

  public FilterManager(Config config) {
    // A "*" pattern becomes the empty prefix, which matches every name.
    Set<String> metricNamePatterns = config.metricPatterns();
    allowedMeterNames = new HashSet<>(metricNamePatterns);

    allowedMeterPrefixes = metricNamePatterns.stream()
        .filter(pattern -> pattern.endsWith("*"))
        .map(pattern -> pattern.substring(0, pattern.length() - 1))
        .collect(Collectors.toSet());

    // Removes only entries equal to a stripped prefix; the starred patterns themselves stay in the
    // name set and match nothing exactly.
    allowedMeterNames.removeAll(allowedMeterPrefixes);

    meterFilterList = initializeMeterFilterList();
  }

  public List<MeterFilter> getMeterFilters() {
    return meterFilterList;
  }

  public boolean isStatCollected(String statName) {
    return isMeterCollected(getGemFireMeterName(statName));
  }

  private List<MeterFilter> initializeMeterFilterList() {
    List<MeterFilter> filters = new ArrayList<>();

    // The renaming filter must come first so the allow check sees the "gemfire." name.
    filters.add(gemFirePrefixMeterFilter());

    // With no names and no prefixes, no deny filter is added and every meter passes.
    if (!allowedMeterNames.isEmpty() || !allowedMeterPrefixes.isEmpty()) {
      filters.add(allowedMeterNamesFilter());
    }

    return filters;
  }

  private String getGemFireMeterName(String statOrMeterName) {
    // Replaces only the first "geode" when it is the prefix; any other name gets "gemfire."
    // prepended, e.g. "gets" becomes "gemfire.gets".
    if (statOrMeterName.startsWith("geode")) {
      return statOrMeterName.replaceFirst("geode", "gemfire");
    } else {
      return "gemfire." + statOrMeterName;
    }
  }

  /**
   * This method checks the meter name against the allowed names and the allowed prefixes
   * @param meterName meter name to validate
   * @return true if allowed, false otherwise
   */
  private boolean isMeterCollected(String meterName) {
    if (allowedMeterNames.contains(meterName)) {
      return true;
    }

    return allowedMeterPrefixes.stream().anyMatch(meterName::startsWith);
  }

  /**
   * Creates a filter that denies every meter whose name is not allowed
   * @return the filter
   */
  private MeterFilter allowedMeterNamesFilter() {
    return MeterFilter.denyUnless(id -> isMeterCollected(id.getName()));
  }

  private MeterFilter gemFirePrefixMeterFilter() {
    return new MeterFilter() {
      @Override
      public Meter.Id map(Meter.Id id) {
        return id.withName(getGemFireMeterName(id.getName()));
      }
    };
  }
}
