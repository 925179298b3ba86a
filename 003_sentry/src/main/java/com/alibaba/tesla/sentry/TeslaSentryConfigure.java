/*
 * Registers ConfigProperties for property binding and scans the com.alibaba.tesla.sentry package
 * so that SentryConfig and ConfigProperties become beans; the class declares no bean methods of
 * its own.
 */
package com.alibaba.tesla.sentry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * <p>Title: TeslaSentryConfigure.java</p>
 * <p>Description: TeslaSentryConfigure</p>
 */
@Configuration
@EnableConfigurationProperties({ConfigProperties.class})
@ComponentScan(value = "com.alibaba.tesla.sentry")
public class TeslaSentryConfigure {

    private static final Logger log = LoggerFactory.getLogger(TeslaSentryConfigure.class);

}
