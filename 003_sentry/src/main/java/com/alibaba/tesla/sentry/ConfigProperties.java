/*
 * Binds the tesla.config.sentry properties, which SentryConfig reads to build the Sentry DSN and
 * environment.
 */
package com.alibaba.tesla.sentry;

import com.alibaba.tesla.common.base.enums.TeslaEnv;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * @ClassName: ConfigProperties
 */
@Component
@ConfigurationProperties("tesla.config.sentry")
@Data
public class ConfigProperties {
    private String dsn;

    private String tracePackage = "com.alibaba.tesla";

    /**
     * SentryConfig swaps zero or negative values for 20000.
     */
    private int maxLength = 20000;

    private TeslaEnv env = TeslaEnv.DAILY;


}
