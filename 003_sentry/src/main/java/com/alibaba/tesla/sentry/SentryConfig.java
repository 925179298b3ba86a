/*
 * Creates the SentryClient bean unless tesla.config.sentry.enabled is false. buildDsn appends the
 * trace package, a message length cap and the environment as query parameters to the configured
 * DSN. createSentryClient passes that DSN to Sentry.init, then sets the same environment on the
 * stored client. Init errors, including a missing DSN, are logged rather than thrown.
 */
package com.alibaba.tesla.sentry;

import io.sentry.Sentry;
import io.sentry.SentryClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * @classDesc: sentry configure
 */
@ConditionalOnProperty(name = "tesla.config.sentry.enabled", matchIfMissing = true)
@Configuration
public class SentryConfig {
    private static final Logger log = LoggerFactory.getLogger(SentryConfig.class);

    private static final String TRACE_PACKAGE = "stacktrace.app.packages";
    private static final String MAX_MESSAGE_LENGTH = "maxmessagelength";
    private static final int DEFAULT_MAX_MESSAGE_LENGTH = 20000;


    @Autowired
    private ConfigProperties configProperties;

    @Bean
    public SentryClient createSentryClient() {
        try {
            log.info("sentry init beginning");
            System.setProperty("environment", configProperties.getEnv().name());
            Sentry.init(buildDsn());
            log.info("sentry initial success");
        } catch (Exception e) {
            log.warn("sentry initial failed", e);
        }
        // Reached whether or not init succeeded, so the environment is also set on the stored
        // client directly.
        SentryClient sentryClient = Sentry.getStoredClient();
        sentryClient.setEnvironment(configProperties.getEnv().name());
        return sentryClient;
    }

    /**
     * With the defaults, a DSN D becomes
     * D?stacktrace.app.packages=com.alibaba.tesla&maxmessagelength=20000&environment=DAILY; an
     * empty trace package drops that pair and its &.
     */
    private String buildDsn() {
        String dsn = configProperties.getDsn();
        // A null DSN throws IllegalArgumentException, which createSentryClient catches and logs.
        Assert.notNull(dsn, "sentry dsn can not be null");
        String tracePackage = configProperties.getTracePackage();
        log.info("tracePackage={}", tracePackage);
        int maxLength = configProperties.getMaxLength();
        StringBuilder sb = new StringBuilder(dsn);
        sb.append("?");
        if (!StringUtils.isEmpty(tracePackage)) {
            sb.append(buildKeyValue(TRACE_PACKAGE, tracePackage));
            sb.append("&");
        }
        // Zero or negative lengths fall back to 20000.
        if (maxLength <= 0) {
            maxLength = DEFAULT_MAX_MESSAGE_LENGTH;
        }
        sb.append(buildKeyValue(MAX_MESSAGE_LENGTH, maxLength));
        sb.append("&");
        sb.append(buildKeyValue("environment", configProperties.getEnv().name()));
        dsn = sb.toString();
        log.info("sentry dsn built");
        return dsn;
    }

    /**
     * Values are joined as given, without URL encoding.
     */
    private String buildKeyValue(String key, Object value) {
        return key + "=" + value;
    }

}
