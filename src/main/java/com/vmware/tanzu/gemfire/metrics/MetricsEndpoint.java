/*
 * Serves the text produced by a supplier over HTTP at /metrics, using the JDK's built-in HTTP
 * server. The host and port come from system properties read once when the class loads; when these
 * are absent, the local host name and port 8001 are used. The server is bound in the constructor,
 * serves only after start() and stops on stop(). Each request calls the supplier afresh, so
 * responses reflect its current output.
 */
package com.vmware.tanzu.gemfire.metrics;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.geode.internal.inet.LocalHostUtil;
import org.apache.geode.logging.internal.executors.LoggingExecutors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricsEndpoint {

  private static final String PORT_PROPERTY =  "gemfire.prometheus.metrics.port";
  private static final String HOST_PROPERTY =  "gemfire.prometheus.metrics.host";

  private static final int DEFAULT_PORT = 8001;
  /**
   * Integer.getInteger also returns the default when the property holds a non-number.
   */
  private static final int PORT = Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
  private static final String HOST = System.getProperty(HOST_PROPERTY);
  private final URL url;
  private final HttpServer server;
  private final Supplier<String> metricsSupplier;

  private static final Logger LOG = LoggerFactory.getLogger(MetricsEndpoint.class);

  public MetricsEndpoint(Supplier<String> metricsSupplier) throws IOException {
    this(getHostname(), getPort(), metricsSupplier);
  }

  public MetricsEndpoint(String hostname, int port, Supplier<String> metricsSupplier) throws IOException {
    this.metricsSupplier = metricsSupplier;

    url = new URL("http", hostname, port, "/metrics");
    // Creating the server binds the socket at once, so a port already in use fails here with an
    // IOException; backlog 0 leaves the queue length to the system default.
    server = HttpServer.create(new InetSocketAddress(hostname, port), 0);
    HttpContext context = server.createContext("/metrics");
    context.setHandler(this::requestHandler);
  }

  public void start() {
    // The server starts on a daemon thread, so it does not keep the JVM alive on its own; the
    // executor is shut down once that one task has run, so its thread does not linger.
    ExecutorService executor =
        LoggingExecutors.newSingleThreadExecutor("MetricsHttpExecutorService", true);
    executor.submit(server::start);
    executor.shutdown();
  }

  public void stop() {
    // A zero delay stops the server at once without waiting for exchanges in progress.
    server.stop(0);
  }

  public URL url() {
    return url;
  }

  public static int getPort() {
    // Compares values only, so an explicit setting of 8001 logs this message as well.
    if (PORT == DEFAULT_PORT) {
      LOG.info("No prometheus metrics port specified: Using default port {}", DEFAULT_PORT);
    }

    return PORT;
  }

  private static String getHostname() throws UnknownHostException {
    if (StringUtils.isEmpty(HOST)) {
      String localhost = LocalHostUtil.getLocalHost().getHostName();
      LOG.info("No host/bind address specified: Using localhost {}", localhost);
      return localhost;
    }

    return HOST;
  }

  private void requestHandler(HttpExchange httpExchange) throws IOException {
    // The body is encoded with the platform default charset, and its byte length is sent as the
    // exact content length.
    final byte[] bodyBytes = metricsSupplier.get().getBytes();
    httpExchange.sendResponseHeaders(200, bodyBytes.length);
    OutputStream responseBody = httpExchange.getResponseBody();
    responseBody.write(bodyBytes);
    responseBody.close();
  }

}
