/*
 * Reads the Prometheus metrics emission mode and scrape interval from system properties once, in
 * the constructor, and normalises them. An unset emission becomes None, and an unrecognised one
 * becomes All. An unset interval defaults to 2s under All or 1m otherwise, except under None,
 * where it stays unset. The interval is kept as text and parsed into a Duration on demand, and the
 * emission chooses which metric name patterns are exposed.
 */
package com.vmware.tanzu.gemfire.metrics;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Config {

  /**
   * Read when each Config is constructed, so a later change to the property affects only Configs
   * built afterwards.
   */
  private String emission = System.getProperty(EMISSION_PROPERTY);
  private String interval;

  private static final String EMISSION_PROPERTY = "gemfire.prometheus.metrics.emission";
  private static final String ALL_EMISSION = "All";
  private static final String DEFAULT_EMISSION = "Default";
  private static final String NONE_EMISSION = "None";

  private static final String INTERVAL_PROPERTY = "gemfire.prometheus.metrics.interval";
  private static final String DEFAULT_INTERVAL = "1m";
  public static final String ALL_EMISSION_DEFAULT_INTERVAL = "2s";

  private static final List<String> ALLOWED_METRICS_EMISSIONS =
      Arrays.asList(DEFAULT_EMISSION, ALL_EMISSION, NONE_EMISSION);

  public static final String ACCEPT_ALL = "*";

  private static final Logger LOG = LoggerFactory.getLogger(Config.class);

  public Config() {
    if (StringUtils.isEmpty(emission)) {
      emission = NONE_EMISSION;
    }

    // Matching ignores case, so "all" or "DEFAULT" pass and keep their original spelling; any
    // other value, such as "Verbose", is replaced with All.
    if (!StringUtils.isEmpty(emission)
        && !ALLOWED_METRICS_EMISSIONS.stream().anyMatch(emission::equalsIgnoreCase)) {
      LOG.info(
          "Metrics emission can only be Default/All/None. Not a valid metrics emission: Using All emission");
      emission = ALL_EMISSION;
    }

    try {
      interval = System.getProperty(INTERVAL_PROPERTY);

      if (StringUtils.isEmpty(interval)) {
        // Comparisons ignore case because the stored emission keeps the property's original
        // casing.
        if (StringUtils.equalsIgnoreCase(emission, ALL_EMISSION)) {
          LOG.info(
              "No metrics emission interval is set and metrics emission set to All: Using interval of 2 seconds");
          interval = ALL_EMISSION_DEFAULT_INTERVAL;
        } else if (!StringUtils.equalsIgnoreCase(emission, NONE_EMISSION)) {
          LOG.info("No metrics emission interval is set: Using default interval of 1 minute");
          interval = DEFAULT_INTERVAL;
        }
      } else {
        // Parsed only to validate; the Duration is discarded and the text is kept. "1x" passes
        // because an unknown unit is not an error here, while "xs" or "s" throw and fall back to
        // 1m.
        getDuration(interval);
      }
    } catch (NumberFormatException e) {
      LOG.info("Could not parse metrics emission interval: Using default interval of 1 minute");
      interval = DEFAULT_INTERVAL;
    }
  }

  /**
   * Splits off the last character as the unit and parses the rest as an int, so "30s" is 30
   * seconds and "2w" is 14 days; an unknown unit yields one minute. A non-integer or
   * out-of-int-range number throws NumberFormatException.
   */
  private Duration getDuration(String interval) throws NumberFormatException {
    String intervalUnit = interval.substring(interval.length() - 1);
    String intervalValueString = interval.substring(0, interval.length() - 1);
    int intervalValue = Integer.parseInt(intervalValueString);

    switch (intervalUnit) {
      case "s":
        return Duration.ofSeconds(intervalValue);
      case "m":
        return Duration.ofMinutes(intervalValue);
      case "h":
        return Duration.ofHours(intervalValue);
      case "d":
        return Duration.ofDays(intervalValue);
      case "w":
        // Weeks and years are multiplied as long so large counts do not overflow int; a year is
        // counted as 365 days.
        return Duration.ofDays(7L * intervalValue);
      case "y":
        return Duration.ofDays(365L * intervalValue);
      default:
        return Duration.ofMinutes(1);
    }
  }

  public String getEmission() {
    return this.emission;
  }

  /**
   * Parses on every call; the constructor has already replaced an unparsable interval property
   * with the default.
   */
  public Duration getInterval() {
    return getDuration(this.interval);
  }

  /**
   * Default returns a fresh copy of the default pattern set, so callers may change it; any other
   * emission gets the single wildcard pattern.
   */
  public Set<String> metricPatterns() {
    if (StringUtils.equalsIgnoreCase(DEFAULT_EMISSION, emission)) {
      LOG.info("Default emission set: exposing {} default metrics",
          DefaultPatterns.DEFAULT_METRIC_PATTERNS.size());
      return new HashSet<>(DefaultPatterns.DEFAULT_METRIC_PATTERNS);
    } else {
      LOG.info("All emission set: exposing all metrics");
      return Collections.singleton(ACCEPT_ALL);
    }
  }
}
