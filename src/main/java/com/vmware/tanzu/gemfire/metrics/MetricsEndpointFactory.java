/*
 * Creates a MetricsEndpoint that serves the text from the given supplier.
 */
package com.vmware.tanzu.gemfire.metrics;

import java.io.IOException;
import java.util.function.Supplier;

public interface MetricsEndpointFactory {

  MetricsEndpoint create(Supplier<String> metricsSupplier) throws IOException;
}
