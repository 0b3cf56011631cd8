/*
 * Creates a FilterManager from a Config.
 */
package com.vmware.tanzu.gemfire.metrics;

public interface FilterManagerFactory {

  FilterManager create(Config config);
}
