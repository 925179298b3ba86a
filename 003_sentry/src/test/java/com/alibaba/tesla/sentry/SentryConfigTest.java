/*
 * Boots only TeslaSentryConfigure in a bare context and checks the SentryClient bean it provides.
 * A local HTTP server on a free loopback port receives what the client sends, so the request path
 * and body show the DSN, the cut message and the environment. A second case checks the bean's
 * presence with the feature disabled and with no DSN.
 */
package com.alibaba.tesla.sentry;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;
import io.sentry.SentryClient;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.util.StreamUtils;

class SentryConfigTest {

    private final ApplicationContextRunner runner = new ApplicationContextRunner()
        .withUserConfiguration(TeslaSentryConfigure.class);

    @Test
    void clientBeanSendsToDsnCutToMaxLengthWithEnvironment() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the DSN.
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", exchange -> {
            InputStream body = exchange.getRequestBody();
            // The client may gzip the event body, so it is unwrapped before being read as text.
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(body);
            }
            received.add(exchange.getRequestURI().getPath() + " " + StreamUtils.copyToString(body, StandardCharsets.UTF_8));
            // A length of -1 sends a 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            runner.withPropertyValues(
                "tesla.config.sentry.dsn=http://pub:sec@" + loopback.getHostAddress() + ":" + server.getAddress().getPort() + "/1",
                "tesla.config.sentry.env=PROD", "tesla.config.sentry.max-length=10").run(context -> {
                    context.getBean(SentryClient.class).sendMessage("0123456789 and more");
                    // The trailing /1 in the DSN is the project id, so the event lands on
                    // /api/1/store/. poll gives null if nothing arrives within 10 s.
                    assertThat(received.poll(10, TimeUnit.SECONDS)).startsWith("/api/1/store/ ")
                        .contains("\"message\":\"0123456...\"").contains("\"environment\":\"PROD\"");
                });
        } finally {
            // The server is stopped at once, even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    void disabledGivesNoClientAndMissingDsnStillGivesOne() {
        // enabled=false gives no client. With no properties at all, not even a DSN, one client is
        // still created.
        runner.withPropertyValues("tesla.config.sentry.enabled=false")
            .run(context -> assertThat(context).doesNotHaveBean(SentryClient.class));
        runner.run(context -> assertThat(context).hasSingleBean(SentryClient.class));
    }
}
